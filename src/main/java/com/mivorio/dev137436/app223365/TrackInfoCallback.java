/*
 * Receives the track info result for one item, removes dialog 3, fills Radio13116's info fields
 * and shows dialog 2.
 */
package com.mivorio.dev137436.app223365;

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
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track never remain. The title and description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast text is always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        // pendingTask is cleared only after all fields are set, just before dialog 2 is shown.
        radio.pendingTask = null;
        radio.showDialog(2);
    }
}
