/*
 * Reads the metadata of an asset track in the background and hands the TrackInfo, or null, to the
 * listener on the main thread through onPostExecute.
 */
package com.mivorio.dev137436.app223365;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads artist, album and year of an asset track from its descriptor, which it closes.
 */
final class MetadataTask extends PlaybackTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the read to the track's own bytes within the
            // descriptor's file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released before the descriptor it reads from is closed.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
