/*
 * Removes dialog 3, then tells the user in a long toast that the track info could not be had.
 */
package com.mivorio.dev137436.app223365;

import android.widget.Toast;

final class DismissGettingInfoRunnable implements Runnable {
    final Radio72814 radio;

    DismissGettingInfoRunnable(Radio72814 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
