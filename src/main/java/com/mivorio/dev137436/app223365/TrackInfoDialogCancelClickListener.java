package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog of Radio72811 is cancelled.
 */
final class TrackInfoDialogCancelClickListener implements DialogInterface.OnCancelListener {
    final Radio72811 radio;

    TrackInfoDialogCancelClickListener(final Radio72811 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
