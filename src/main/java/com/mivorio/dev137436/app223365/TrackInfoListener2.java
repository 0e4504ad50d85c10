/*
 * Takes a track info lookup result for an item and fills the radio's fields: artist, album and
 * year from the result, title and description from the item. It then clears the pending item and
 * task and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev137436.app223365;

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
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with only the title and description filled in.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The stream status text is always blank on this path; only stream metadata fills it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Cleared before showing, so a later cancel finds no task to stop.
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
