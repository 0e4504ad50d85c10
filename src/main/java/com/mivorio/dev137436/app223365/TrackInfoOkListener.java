/*
 * Clears showingTrackInfo on Radio72814 when any button of its dialog is pressed; which button it
 * was does not matter.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Radio72814 radio;

    TrackInfoOkListener(Radio72814 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
