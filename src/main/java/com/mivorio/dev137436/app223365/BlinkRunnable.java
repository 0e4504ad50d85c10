package com.mivorio.dev137436.app223365;

import android.view.View;

/**
 * Each run flips the time view between visible and invisible. timeViewVisible holds the phase, so
 * repeated posting makes the view blink.
 */
final class BlinkRunnable implements Runnable {

    final Radio13116 radio;

    BlinkRunnable(Radio13116 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.timeViewVisible) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            radio.timeViewVisible = !radio.timeViewVisible;
        }
    }
}
