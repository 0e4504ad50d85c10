/*
 * When the attached dialog is cancelled, clears the showingTrackInfo flag on the Radio72816
 * activity.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

    final Radio72816 radio;

    CancelListener(Radio72816 _radio) {
        radio = _radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        radio.showingTrackInfo = false;
    }
}
