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
     * Opens the info dialog with only the item's title and link, clearing every other field.
     */
    public final void run()
    {
        radio.removeDialog(3);
        Radio72807.access$4200(radio);
        Radio72807.access$5000(radio);
        radio.trackTitle = item.getTitle();
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackLink = item.getLink();
        Radio72807.access$4600(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
