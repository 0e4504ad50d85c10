/*
 * When the attached dialog is cancelled, clears the showingTrackInfo flag on the Radio72817
 * activity, nothing else.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class CancelListenerAlt implements DialogInterface.OnCancelListener {

    final Radio72817 radio;

    CancelListenerAlt(Radio72817 _radio) {
        radio = _radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        radio.showingTrackInfo = false;
    }
}
