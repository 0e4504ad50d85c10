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

    /**
     * Does nothing without a task. Otherwise the task is cancelled with interruption and dialog 3
     * is removed.
     */
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            Radio72807.access$5000(radio);
            Radio72807.access$4200(radio);
            radio.removeDialog(3);
        }
    }
}
