package com.mivorio.dev137436.app223365;

/**
 * Fills the track info fields for one item when the lookup result arrives, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Radio13116 radio;
    final AudioItem item;

    TrackInfoCallback(Radio13116 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio13116.access$4200(radio);
        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank rather than
        // null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoUrl = item.getUrl();
        Radio13116.access$4600(radio);
        // The dismiss listeners clear this flag again.
        radio.showingTrackInfo = true;

        Radio13116.access$5000(radio);
        radio.showDialog(2);
    }
}
