/*
 * Click listener that marks the Radio72808 track-info dialog as no longer showing.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class ClearFlagOnClick
implements android.content.DialogInterface.OnClickListener
{
    final Radio72808 radio;

    ClearFlagOnClick(Radio72808 radio72808)
    {
        radio = radio72808;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // The flag is cleared for any button, because the button index is ignored.
        radio.showingTrackInfo = false;
    }
}
