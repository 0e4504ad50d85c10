/*
 * When the attached dialog is cancelled, cancels any running trackInfoTask on the Radio72816
 * activity, clears it and trackInfoItem, and removes dialog 3; with no task it does nothing.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {

    final Radio72816 radio;

    CancelTaskListener3(Radio72816 _radio) {
        radio = _radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
