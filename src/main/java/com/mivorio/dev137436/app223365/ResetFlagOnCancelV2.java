/*
 * Cancel listener that marks the Radio72809 track-info dialog as closed.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class ResetFlagOnCancelV2
implements android.content.DialogInterface.OnCancelListener
{
    final Radio72809 radio;

    ResetFlagOnCancelV2(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        // Back-dismissal clears the flag, as the dialog's button click does.
        radio.showingTrackInfo = false;
    }
}
