/*
 * Turns the result of ExpandTask, delivered on the main thread, into the info dialog of
 * Radio13116. It removes the progress dialog 3, fills the screen's trackInfo fields from the
 * stream metadata and the item, clears the pending references and opens dialog 2 to show them.
 */
package com.mivorio.dev137436.app223365;

/**
 * Builds the info dialog text for a stream from its metadata, for Radio13116.
 */
final class ExpandCallback implements StreamMetadataListener {

    final Radio13116 radio;
    final AudioItem item;

    ExpandCallback(Radio13116 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        radio.removeDialog(3);

        radio.pendingTrackItem = null;
        // Null metadata or the shared empty instance falls back to the bare title.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String newLine = System.getProperty("line.separator");
            // An empty song title leaves the title as the item's title alone, with no blank lines
            // after it.
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            // A status of 0 gives the offline text and any other value gives the online text,
            // followed by four lines of listener counts and bitrate.
            radio.trackInfoShoutcast = ((metadata.getStatus() != 0) ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)) + newLine
                    + radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newLine
                    + radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newLine
                    + radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newLine
                    + radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        // New text always opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        // The task has delivered its result, so it is no longer pending when dialog 2 is shown.
        radio.pendingTask = null;
        radio.showDialog(2);
    }
}
