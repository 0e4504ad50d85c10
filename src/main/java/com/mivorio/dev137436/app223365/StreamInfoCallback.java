/*
 * Fills Radio72806's track info fields from stream metadata, removes dialog 3 and shows dialog 2.
 * With metadata present, the title gains the song title and a listener and bitrate summary is
 * built. Without metadata, the title and shoutcast text fall back to the item's title and an empty
 * string.
 */
package com.mivorio.dev137436.app223365;

final class StreamInfoCallback implements StreamMetadataListener {

    final Radio72806 radio;
    final AudioItem item;

    StreamInfoCallback(Radio72806 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        radio.removeDialog(3);

        radio.pendingInfoItem = null;
        // Both null and the object returned by StreamMetadata.empty() count as no metadata, and
        // the second check compares by identity.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String newLine = System.getProperty("line.separator");
            // Example: item title "A" and song title "B" give "A", two line separators, then "B".
            // An empty song title leaves just "A".
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            // A status of 0 reads as offline and any other value as online. Each following line
            // adds one formatted statistic, joined by the system line separator.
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        // infoTask is cleared only after all fields are set, just before dialog 2 is shown.
        radio.infoTask = null;
        radio.showDialog(2);
    }
}
