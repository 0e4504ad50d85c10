/*
 * A click on any button of the attached dialog, whatever its index, clears the showingTrackInfo
 * flag on the Radio72816 activity.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class ClickListener implements DialogInterface.OnClickListener {

    final Radio72816 radio;

    ClickListener(Radio72816 _radio) {
        radio = _radio;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        radio.showingTrackInfo = false;
    }
}
