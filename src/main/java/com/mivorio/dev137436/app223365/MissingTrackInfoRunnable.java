package com.mivorio.dev137436.app223365;

import android.widget.Toast;

/**
 * Removes dialog 3 of Radio72811 and reports that track info could not be fetched.
 */
final class MissingTrackInfoRunnable implements Runnable {
    final Radio72811 radio;

    MissingTrackInfoRunnable(final Radio72811 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
