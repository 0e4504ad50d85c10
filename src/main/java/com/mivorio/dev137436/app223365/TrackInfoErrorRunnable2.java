/*
 * Removes dialog 3 on a Radio72816 activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev137436.app223365;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {

    final Radio72816 radio;

    TrackInfoErrorRunnable2(Radio72816 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
