/*
 * Clears showingTrackInfo on Radio72815 when any button of its dialog is pressed; which button it
 * was is ignored.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class ThirdDialogClickListener implements DialogInterface.OnClickListener {
    final Radio72815 radio;

    ThirdDialogClickListener(Radio72815 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
