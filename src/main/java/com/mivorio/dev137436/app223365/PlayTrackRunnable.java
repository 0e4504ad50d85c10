/*
 * Resets the radio's track info state from a single item, blanking artist, album, year and stream
 * text, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev137436.app223365;

/**
 * Shows dialog 2 with only the item's title and description, without any lookup.
 */
final class PlayTrackRunnable implements Runnable {
    final Radio72810 radio;
    final AudioItem item;

    PlayTrackRunnable(final Radio72810 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        // With trackInfoTask null, TrackInfoCancelListener finds nothing to cancel.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // ScrollToPositionRunnable reads this value, so the text opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
