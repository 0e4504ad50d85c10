/*
 * Each run shows or hides the Radio72816 time view from its flag, then inverts the flag, so
 * repeated runs make the view blink.
 */
package com.mivorio.dev137436.app223365;

import android.view.View;

final class BlinkRunnable5 implements Runnable {

    final Radio72816 radio;

    BlinkRunnable5(Radio72816 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.timeViewVisible)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            
            // Inverting after applying means a visible run is followed by an invisible one; a null
            // view leaves the flag unchanged.
            boolean flag = !radio.timeViewVisible;
            radio.timeViewVisible = flag;
        }
    }
}
