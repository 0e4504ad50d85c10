/*
 * Click listener that marks the Radio72809 track-info dialog as no longer showing.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class ClearFlagOnClickV2
implements android.content.DialogInterface.OnClickListener
{
    final Radio72809 radio;

    ClearFlagOnClickV2(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // The button index is ignored, so every button clears the flag.
        radio.showingTrackInfo = false;
    }
}
