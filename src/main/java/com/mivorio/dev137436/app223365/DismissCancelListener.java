/*
 * Clears Radio13116's showingTrackInfo flag when the dialog it is attached to is cancelled rather
 * than clicked.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {

    final Radio13116 radio;

    DismissCancelListener(Radio13116 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
