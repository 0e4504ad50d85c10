/*
 * Clears the radio's showingTrackInfo flag on any dialog button click, whatever the button.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    final Radio72810 radio;

    DialogClickListener(final Radio72810 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        radio.showingTrackInfo = false;
    }
}
