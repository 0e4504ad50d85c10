/*
 * A click on any button of the attached dialog, whatever its index, clears the showingTrackInfo
 * flag on the Radio72817 activity.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class ClickListenerAlt implements DialogInterface.OnClickListener {

    final Radio72817 radio;

    ClickListenerAlt(Radio72817 _radio) {
        radio = _radio;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        radio.showingTrackInfo = false;
    }
}
