/*
 * Receives fetched track metadata for a Radio72809 item. It removes the progress dialog (id 3) and
 * fills the track-info fields, then opens the info dialog (id 2) at the top.
 */
package com.mivorio.dev137436.app223365;

final class StationInfoHandlerV2
implements TrackInfoListener
{
    final Radio72809 radio;
    final AudioItem item;

    StationInfoHandlerV2(Radio72809 radio72809, AudioItem audioitem)
    {
        radio = radio72809;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.getTitle();
        // If the result is null, artist, album and year become empty strings and the dialog opens
        // anyway.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked for every result of this handler.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // currentTask is cleared just before showDialog, after all fields are set.
        radio.currentTask = null;
        radio.showDialog(2);
    }
}
