package com.mivorio.dev137436.app223365;

/**
 * Fills the track-info fields from stream metadata for one playlist item, then shows dialog 2.
 */
final class RadioMetadataCallback implements StreamMetadataListener {
    final Radio72813 radio;
    final AudioItem item;

    RadioMetadataCallback(Radio72813 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // Dialog 3 is removed first, whatever the metadata holds.
        radio.removeDialog(3);
        Radio72813.clearTrackInfo(radio);
        // A null result and the shared empty instance both count as no metadata. The title then
        // falls back to the item title and the status text is blank.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the title is the item title, a blank line, then the song. For
            // example "Jazz FM", two separators, then "Blue Train".
            if (metadata.getSongTitle().length() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(item.getTitle());
                builder.append(separator);
                builder.append(separator);
                builder.append(metadata.getSongTitle());
                radio.trackInfoTitle = builder.toString();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            StringBuilder status = new StringBuilder();
            // Any nonzero stream status counts as online. The status lines are joined with the
            // platform line separator.
            status.append(metadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline));
            status.append(separator);
            status.append(radio.getString(R.string.metadata_current_listeners, new Object[]{
                Integer.valueOf(metadata.getCurrentListeners()),
                Integer.valueOf(metadata.getUniqueListeners())
            }));
            status.append(separator);
            status.append(radio.getString(R.string.metadata_peak_listeners, new Object[]{
                Integer.valueOf(metadata.getPeakListeners())
            }));
            status.append(separator);
            status.append(radio.getString(R.string.metadata_max_listeners, new Object[]{
                Integer.valueOf(metadata.getMaxListeners())
            }));
            status.append(separator);
            status.append(radio.getString(R.string.metadata_bitrate, new Object[]{
                Integer.valueOf(metadata.getBitrate())
            }));
            radio.trackInfoShoutcast = status.toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        // Metadata never supplies artist, album or year, so these are always cleared.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoUrl = item.getUrl();
        Radio72813.prepareTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio72813.updateTrackInfoView(radio);
        radio.showDialog(2);
    }
}
