package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when a button of the info dialog of Radio72811 is pressed.
 */
final class TrackInfoDialogOKClickListener implements DialogInterface.OnClickListener {
    final Radio72811 radio;

    TrackInfoDialogOKClickListener(final Radio72811 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int whichButton) {
        radio.showingTrackInfo = false;
    }
}
