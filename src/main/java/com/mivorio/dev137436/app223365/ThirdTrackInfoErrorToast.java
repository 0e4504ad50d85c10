/*
 * Closes dialog 3 of Radio72815 and shows a long toast saying the track info could not be got; no
 * track info field is changed.
 */
package com.mivorio.dev137436.app223365;

import android.widget.Toast;

final class ThirdTrackInfoErrorToast implements Runnable {
    final Radio72815 radio;

    ThirdTrackInfoErrorToast(Radio72815 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
