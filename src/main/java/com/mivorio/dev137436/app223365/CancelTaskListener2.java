/*
 * When its dialog is cancelled, stops Radio72806's infoTask. Nothing happens unless a task is
 * pending.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {

    final Radio72806 radio;

    CancelTaskListener2(Radio72806 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            radio.infoTask = null;
            radio.pendingInfoItem = null;
            // removeDialog drops dialog 3 as a managed dialog, so it is built anew the next time
            // it is shown.
            radio.removeDialog(3);
        }
    }
}
