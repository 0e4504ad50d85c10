/*
 * Receives fetched details for one Radio72817 item, removes dialog 3, fills the activity's track
 * info fields and shows dialog 2. With null details artist, album and year are empty, while title
 * and description still come from the item.
 */
package com.mivorio.dev137436.app223365;

final class MetadataTrackInfoCallbackAlt implements TrackInfoListener {

    final Radio72817 radio;
    final AudioItem item;

    MetadataTrackInfoCallbackAlt(Radio72817 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // Resets the scroll so the new info opens at the top, not at the previous offset.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Clearing the task before showDialog makes CancelTaskListenerAlt treat the lookup as
        // finished.
        radio.loaderTask = null;
        radio.showDialog(2);
    }
}
