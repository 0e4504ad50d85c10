/*
 * Closes dialog 3 on the Radio72807 screen, drops the pending item and lookup task, then opens
 * dialog 2 for the given item.
 */
package com.mivorio.dev137436.app223365;

final class ResetRunnableB
    implements Runnable
{
    final Radio72807 radio;
    final AudioItem item;

    ResetRunnableB(Radio72807 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    /**
     * Opens the info dialog with only the item's title and description, clearing every other field.
     */
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.trackInfoTask = null;
        radio.trackTitle = item.getTitle();
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.getDescription();
        // The scroll offset is reset to 0 so the dialog's text starts at its top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
