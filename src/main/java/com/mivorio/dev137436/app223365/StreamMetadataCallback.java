package com.mivorio.dev137436.app223365;

final class StreamMetadataCallback implements StreamMetadataListener {

    final Radio72817 radio;
    final AudioItem item;

    StreamMetadataCallback(Radio72817 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            // With a stream title, the text is the item title, two line breaks, then the stream
            // title, e.g. "Station\n\nSong".
            if (metadata.getSongTitle().length() > 0)
                radio.trackInfoTitle = item.getTitle() + lineSep + lineSep + metadata.getSongTitle();
            else
                radio.trackInfoTitle = item.getTitle();
            
            StringBuilder metaSb = new StringBuilder();
            // Any nonzero server status reads as online.
            String status = metadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline);
            // Lines in order: status, current and unique listeners, peak, maximum, bitrate.
            metaSb.append(status).append(lineSep).append(radio.getString(R.string.metadata_current_listeners, new Integer[] { Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()) })).append(lineSep).append(radio.getString(R.string.metadata_peak_listeners, new Integer[] { Integer.valueOf(metadata.getPeakListeners()) })).append(lineSep).append(radio.getString(R.string.metadata_max_listeners, new Integer[] { Integer.valueOf(metadata.getMaxListeners()) })).append(lineSep).append(radio.getString(R.string.metadata_bitrate, new Integer[] { Integer.valueOf(metadata.getBitrate()) }));
            radio.trackInfoShoutcast = metaSb.toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoUrl = item.getUrl();
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.clearTrackInfoFields();
        radio.showDialog(2);
    }
}
