package com.mivorio.dev137436.app223365;

import android.view.View;

final class ProgressTimerListener implements Runnable {
    final Radio72815 radio;

    ProgressTimerListener(Radio72815 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        // Each run toggles the time view between VISIBLE and INVISIBLE. The flag being
        // true means show on this run.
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
