/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched. The track info
 * fields are left untouched.
 */
package com.mivorio.dev137436.app223365;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio72810 radio;

    TrackInfoErrorRunnable(final Radio72810 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
