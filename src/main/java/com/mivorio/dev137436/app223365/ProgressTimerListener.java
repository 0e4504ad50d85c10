package com.mivorio.dev137436.app223365;

final class ProgressTimerListener implements Runnable {
    final Radio72815 radio;

    ProgressTimerListener(Radio72815 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        // Each run toggles the time view between VISIBLE (0) and INVISIBLE (4). The flag being
        // true means show on this run.
        if (radio.currentTimeView != null) {
            if (radio.timeViewVisible) {
                radio.currentTimeView.setVisibility(0);
            } else {
                radio.currentTimeView.setVisibility(4);
            }
            radio.timeViewVisible = !radio.timeViewVisible;
        }
    }
}
