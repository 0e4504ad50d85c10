/*
 * Handles cancellation of the Radio72808 progress dialog (id 3): it cancels the running fetch
 * task, drops the pending track item and removes the dialog.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelTaskOnCancel
implements android.content.DialogInterface.OnCancelListener
{
    final Radio72808 radio;

    CancelTaskOnCancel(Radio72808 radio72808)
    {
        radio = radio72808;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        // Nothing happens when no task is running, and in that case dialog 3 is not removed here.
        if (radio.currentTask != null)
        {
            radio.currentTask.cancel(true);
            radio.currentTask = null;
            radio.pendingTrackItem = null;
            radio.removeDialog(3);
        }
    }
}
