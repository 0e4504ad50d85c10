/*
 * Each run flips the Radio72810 time view between visible and invisible. Repeated runs make it
 * blink; it does not post itself again.
 */
package com.mivorio.dev137436.app223365;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
    final Radio72810 radio;

    BlinkRunnable3(final Radio72810 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.timeView != null) {
            // The flag names the state to apply now and is flipped afterwards, so runs go visible,
            // invisible, visible. A null view leaves the flag unchanged.
            if (radio.timeViewVisible) {
                radio.timeView.setVisibility(View.VISIBLE);
            } else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }
            radio.timeViewVisible = !radio.timeViewVisible;
        }
    }
}
