/*
 * Clears Radio13116's showingTrackInfo flag on any button click, because whichButton is never
 * checked.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    final Radio13116 radio;

    DismissClickListener(Radio13116 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        radio.showingTrackInfo = false;
    }
}
