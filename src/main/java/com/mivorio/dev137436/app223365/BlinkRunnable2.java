package com.mivorio.dev137436.app223365;

import android.view.View;

/**
 * Each run flips the time view between visible and invisible. timeViewVisible holds the phase, so
 * repeated posting makes the view blink.
 */
final class BlinkRunnable2 implements Runnable {

    final Radio72806 radio;

    BlinkRunnable2(Radio72806 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.timeViewVisible) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.timeViewVisible = !radio.timeViewVisible;
        }
    }
}
