/*
 * When its dialog is cancelled, stops Radio13116's pending task. Nothing happens unless a task is
 * pending.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {

    final Radio13116 radio;

    CancelTaskListener(Radio13116 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.pendingTask != null) {
            radio.pendingTask.cancel(true);
            radio.pendingTask = null;
            radio.pendingTrackItem = null;
            // removeDialog drops dialog 3 as a managed dialog, so it is built anew the next time
            // it is shown.
            radio.removeDialog(3);
        }
    }
}
