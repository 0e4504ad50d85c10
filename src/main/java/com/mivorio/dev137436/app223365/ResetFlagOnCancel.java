/*
 * Cancel listener that marks the Radio72808 track-info dialog as closed.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class ResetFlagOnCancel
implements android.content.DialogInterface.OnCancelListener
{
    final Radio72808 radio;

    ResetFlagOnCancel(Radio72808 radio72808)
    {
        radio = radio72808;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        // Lets back-dismissal clear the flag the same way a button click does.
        radio.showingTrackInfo = false;
    }
}
