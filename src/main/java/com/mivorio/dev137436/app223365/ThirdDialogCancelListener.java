/*
 * Clears showingTrackInfo on Radio72815 when the dialog it is set on is cancelled, for instance by
 * the back key.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class ThirdDialogCancelListener implements DialogInterface.OnCancelListener {
    final Radio72815 radio;

    ThirdDialogCancelListener(Radio72815 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
