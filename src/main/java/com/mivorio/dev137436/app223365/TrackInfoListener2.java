package com.mivorio.dev137436.app223365;

/**
 * Fills track info from a TrackInfo lookup, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoListener2 implements TrackInfoListener {
    final Radio72810 radio;
    final AudioItem item;

    TrackInfoListener2(final Radio72810 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio72810.resetTrackInfo(radio);
        radio.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with only the title and link filled in.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Stream status text does not apply to a track, so it is cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoLink = item.getLink();
        Radio72810.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        Radio72810.clearTrackInfoState(radio);
        radio.showDialog(2);
    }
}
