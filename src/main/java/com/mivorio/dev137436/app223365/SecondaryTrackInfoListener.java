package com.mivorio.dev137436.app223365;

/**
 * Fills the track info fields of Radio72811 from the file's tags, then replaces dialog 3 with
 * dialog 2.
 */
final class SecondaryTrackInfoListener implements TrackInfoListener {
    final Radio72811 radio;
    final AudioItem item;

    SecondaryTrackInfoListener(final Radio72811 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank.
        radio.trackInfoArtist = trackInfo != null ? trackInfo.getArtist() : "";
        radio.trackInfoAlbum = trackInfo != null ? trackInfo.getAlbum() : "";
        radio.trackInfoYear = trackInfo != null ? trackInfo.getYear() : "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.metadataTask = null;
        radio.showDialog(2);
    }
}
