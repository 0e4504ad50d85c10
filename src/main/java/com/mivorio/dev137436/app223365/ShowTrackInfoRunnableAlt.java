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
        radio.resetTrackInfo();
        radio.clearTrackInfoFields();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoUrl = item.getUrl();
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
