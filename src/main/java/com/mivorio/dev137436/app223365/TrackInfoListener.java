package com.mivorio.dev137436.app223365;

/**
 * Receives the tags read by MetadataTask or FileInfoLoader, on the UI thread; null when the
 * source could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
