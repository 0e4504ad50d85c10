package com.mivorio.dev137436.app223365;

/**
 * Shows dialog 2 with only the title and description. Every other info field is reset to empty so nothing
 * from an earlier track remains.
 */
final class ShowTrackInfoRunnable2 implements Runnable {

    final Radio72806 radio;
    final AudioItem item;

    ShowTrackInfoRunnable2(Radio72806 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.pendingInfoItem = null;
        radio.infoTask = null;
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
