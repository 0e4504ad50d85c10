/*
 * Fills the Radio72811 track-info fields from the item alone, with artist, album, year and status
 * blank, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev137436.app223365;

/**
 * Shows dialog 2 of Radio72811 with what the item itself holds, when its asset cannot be opened.
 */
final class SecondaryShowTrackInfoRunnable implements Runnable {
    final Radio72811 radio;
    final AudioItem item;

    SecondaryShowTrackInfoRunnable(final Radio72811 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        // The pending item and metadata task are cleared before the dialog opens.
        radio.trackInfoItem = null;
        radio.metadataTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // The new dialog starts scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
