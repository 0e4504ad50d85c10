/*
 * Carries tag-based track info for one Radio72807 item into the screen's track fields and opens
 * dialog 2, after removing dialog 3 and dropping the pending item.
 */
package com.mivorio.dev137436.app223365;

final class RadioInfoListenerB
    implements TrackInfoListener
{
    final Radio72807 radio;
    final AudioItem item;

    RadioInfoListenerB(Radio72807 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    /**
     * Shows tag-based track info. A null result still opens the dialog, with only the title and
     * description.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.trackTitle = item.getTitle();
        if(trackinfo != null)
        {
            radio.trackArtist = trackinfo.getArtist();
            radio.trackAlbum = trackinfo.getAlbum();
            radio.trackYear = trackinfo.getYear();
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The stream stats text is emptied on this path, so no earlier stream info carries over.
        radio.trackShoutcast = "";
        radio.trackDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackInfoTask is cleared before showDialog, so the lookup no longer counts as running
        // once the dialog opens.
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
