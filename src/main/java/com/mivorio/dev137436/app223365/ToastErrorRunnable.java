/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched. No info fields
 * are changed.
 */
package com.mivorio.dev137436.app223365;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

    final Radio13116 radio;

    ToastErrorRunnable(Radio13116 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
