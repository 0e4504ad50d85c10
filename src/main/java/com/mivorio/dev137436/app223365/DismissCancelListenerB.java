/*
 * Cancelling the dialog this listener is attached to clears the Radio72807 screen's
 * showingTrackInfo flag; nothing else changes.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class DismissCancelListenerB
    implements android.content.DialogInterface.OnCancelListener
{
    final Radio72807 radio;

    DismissCancelListenerB(Radio72807 radio1)
    {
        radio = radio1;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }
}
