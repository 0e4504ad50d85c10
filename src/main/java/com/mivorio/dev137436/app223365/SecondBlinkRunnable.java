package com.mivorio.dev137436.app223365;

final class SecondBlinkRunnable implements Runnable {
    final Radio72814 radio;

    SecondBlinkRunnable(Radio72814 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        // Each run toggles the time view between VISIBLE (0) and INVISIBLE (4). The flag being
        // true means show on this run.
        if (radio.timeCurrentView != null) {
            if (radio.timeViewVisible) {
                radio.timeCurrentView.setVisibility(0);
            } else {
                radio.timeCurrentView.setVisibility(4);
            }
            radio.timeViewVisible = !radio.timeViewVisible;
        }
    }
}
