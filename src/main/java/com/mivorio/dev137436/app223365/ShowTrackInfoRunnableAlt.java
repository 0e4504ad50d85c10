/*
 * Shows dialog 2 for one Radio72817 item from its title and description only, with artist, album,
 * year and stream fields blank. Before that it removes dialog 3 and clears the pending item and
 * loaderTask, then resets the scroll to the top.
 */
package com.mivorio.dev137436.app223365;

final class ShowTrackInfoRunnableAlt implements Runnable {

    final Radio72817 radio;
    final AudioItem item;

    ShowTrackInfoRunnableAlt(Radio72817 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.loaderTask = null;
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
