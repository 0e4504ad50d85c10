/*
 * When the dialog is cancelled, this stops the pending track info lookup, clears the item it was
 * for and removes dialog 3; if no lookup is running it does nothing.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelTaskListenerB
    implements android.content.DialogInterface.OnCancelListener
{
    final Radio72807 radio;

    CancelTaskListenerB(Radio72807 radio1)
    {
        radio = radio1;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoTask = null;
            radio.pendingItem = null;
            radio.removeDialog(3);
        }
    }
}
