/*
 * Cancelling Radio72814's track-info progress dialog interrupts the running trackInfoTask, forgets
 * the item it was for and removes dialog 3.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class GettingInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio72814 radio;

    GettingInfoCancelListener(Radio72814 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The null check makes a second cancel, or one after the task is gone, do nothing.
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
