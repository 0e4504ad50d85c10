package com.mivorio.dev137436.app223365;

import android.view.View;

final class BlinkRunnableAlt implements Runnable {

    final Radio72817 radio;

    BlinkRunnableAlt(Radio72817 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.timeViewVisible)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            
            boolean flag = !radio.timeViewVisible;
            radio.timeViewVisible = flag;
        }
    }
}
