/*
 * Clears the radio's showingTrackInfo flag when the dialog is cancelled, for example with the back
 * key.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnCancelListener {

    final Radio72810 radio;

    DialogDismissListener(final Radio72810 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
