package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog of Radio72811 interrupts the running lookup and removes dialog 3.
 */
final class GetTrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio72811 radio;

    GetTrackInfoCancelListener(final Radio72811 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (radio.metadataTask != null) {
            radio.metadataTask.cancel(true);
            radio.metadataTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
