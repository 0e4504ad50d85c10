/*
 * When the attached dialog is cancelled, cancels any running loaderTask on the Radio72817
 * activity, clears it and trackInfoItem, and removes dialog 3; with no task it does nothing.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelTaskListenerAlt implements DialogInterface.OnCancelListener {

    final Radio72817 radio;

    CancelTaskListenerAlt(Radio72817 _radio) {
        radio = _radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (radio.loaderTask != null) {
            radio.loaderTask.cancel(true);
            radio.loaderTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
