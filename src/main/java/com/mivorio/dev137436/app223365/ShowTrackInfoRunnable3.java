package com.mivorio.dev137436.app223365;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and status
 * fields are left blank.
 */
final class ShowTrackInfoRunnable3 implements Runnable {
    final Radio72813 radio;
    final AudioItem item;

    ShowTrackInfoRunnable3(Radio72813 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
