/*
 * When the Radio72809 progress dialog (id 3) is cancelled, this cancels the running fetch task,
 * clears the pending item and removes the dialog.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelTaskOnCancelV2
implements android.content.DialogInterface.OnCancelListener
{
    final Radio72809 radio;

    CancelTaskOnCancelV2(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        // When no task is running, the cancel leaves all state and the dialog alone.
        if (radio.currentTask != null)
        {
            radio.currentTask.cancel(true);
            radio.currentTask = null;
            radio.pendingTrackItem = null;
            radio.removeDialog(3);
        }
    }
}
