/*
 * Takes the TrackInfo fetched for an item, copies title, artist, album, year and description into
 * Radio72814's fields, and shows dialog 2 after removing dialog 3. A null result leaves artist,
 * album and year empty, and the status text is always empty.
 */
package com.mivorio.dev137436.app223365;

final class SecondRadioTrackInfoCallback implements TrackInfoListener {
    final Radio72814 radio;
    final AudioItem item;

    SecondRadioTrackInfoCallback(Radio72814 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        if (ti != null) {
            radio.trackInfoArtist = ti.getArtist();
            radio.trackInfoAlbum = ti.getAlbum();
            radio.trackInfoYear = ti.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // The scroll position is reset so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
