/*
 * On dialog cancel, stops a pending track info task, forgets its item and removes dialog 3. With
 * no task pending, it does nothing.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio72810 radio;

    TrackInfoCancelListener(final Radio72810 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            // Passing true lets the task's worker thread be interrupted.
            radio.trackInfoTask.cancel(true);
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
