/*
 * A Runnable that replaces the Radio72809 progress dialog (id 3) with the track-info dialog (id
 * 2), filled from the item's title and description.
 */
package com.mivorio.dev137436.app223365;

final class PlayTrackTaskV2
implements Runnable
{
    final Radio72809 radio;
    final AudioItem item;

    PlayTrackTaskV2(Radio72809 radio72809, AudioItem audioitem)
    {
        radio = radio72809;
        item = audioitem;
    }

    /**
     * Shows only title and description. The other metadata fields are cleared so stale values never
     * appear.
     */
    public final void run()
    {
        // Dialog 3 goes before dialog 2 is shown, so only one of them is visible.
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        // With currentTask cleared, cancelling the progress dialog afterwards does nothing.
        radio.currentTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // The next dialog opens at the top of its scroll view.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
