/*
 * Clears Radio72806's showingTrackInfo flag on any button click, because whichButton is never
 * checked.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class DismissClickListener2 implements DialogInterface.OnClickListener {

    final Radio72806 radio;

    DismissClickListener2(Radio72806 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        radio.showingTrackInfo = false;
    }
}
