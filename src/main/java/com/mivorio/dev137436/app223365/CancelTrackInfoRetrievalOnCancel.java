/*
 * If a track-info load is pending when the dialog is cancelled, the load is cancelled with
 * interruption, both fields are cleared and dialog 3 is removed; otherwise nothing happens.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelTrackInfoRetrievalOnCancel implements DialogInterface.OnCancelListener {
    final Radio72815 radio;

    CancelTrackInfoRetrievalOnCancel(Radio72815 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.pendingLoadTask != null) {
            radio.pendingLoadTask.cancel(true);
            radio.pendingLoadTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
