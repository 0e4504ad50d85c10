package com.mivorio.dev137436.app223365;

import android.view.View;

final class SecondBlinkRunnable implements Runnable {
    final Radio72814 radio;

    SecondBlinkRunnable(Radio72814 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        // Each run toggles the time view between VISIBLE and INVISIBLE. The flag being
        // true means show on this run.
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
