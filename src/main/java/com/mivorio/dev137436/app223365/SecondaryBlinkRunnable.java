/*
 * Each run flips the Radio72811 time text between visible and invisible. Repeated runs make it
 * blink; it does not post itself again.
 */
package com.mivorio.dev137436.app223365;

import android.view.View;

final class SecondaryBlinkRunnable implements Runnable {
    final Radio72811 radio;

    SecondaryBlinkRunnable(final Radio72811 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.timeText != null) {
            // The flag names the state to apply now and is flipped afterwards, so runs alternate.
            // A null view leaves the flag unchanged.
            if (radio.timeViewVisible) {
                radio.timeText.setVisibility(View.VISIBLE);
            } else {
                radio.timeText.setVisibility(View.INVISIBLE);
            }
            radio.timeViewVisible = !radio.timeViewVisible;
        }
    }
}
