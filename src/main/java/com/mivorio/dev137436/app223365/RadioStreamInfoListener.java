/*
 * Turns a stream metadata callback for an item into the radio's track info text, then shows dialog
 * 2 in place of dialog 3. The title gets the song title appended when there is one. A status block
 * lists online state, current and unique listeners, peak, max and bitrate, one per line.
 */
package com.mivorio.dev137436.app223365;

final class RadioStreamInfoListener implements StreamMetadataListener {
    final Radio72810 radio;
    final AudioItem item;

    RadioStreamInfoListener(final Radio72810 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadata(final StreamMetadata streamMetadata) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        // Identity comparison, so only null or the exact StreamMetadata.empty() instance counts as
        // no metadata.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            // The platform line separator is "\n" on Android.
            String nl = System.getProperty("line.separator");
            // Example: item title Station A with song Song B gives Station A, a blank line, then
            // Song B.
            if (streamMetadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + nl + nl + streamMetadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // Any nonzero status reads as online and zero as offline. The current listeners line
            // takes two values: current and unique.
            radio.trackInfoShoutcast = (streamMetadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline))
                    + nl
                    + radio.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(),
                    streamMetadata.getUniqueListeners()) + nl
                    + radio.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()) +
                    nl + radio.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()) + nl
                    + radio.getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared before showing, so cancelling the dialog later finds no lookup to cancel.
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
