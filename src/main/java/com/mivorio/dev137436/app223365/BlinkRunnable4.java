package com.mivorio.dev137436.app223365;

final class BlinkRunnable4 implements Runnable {
    final Radio72813 radio;

    BlinkRunnable4(Radio72813 r) {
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
