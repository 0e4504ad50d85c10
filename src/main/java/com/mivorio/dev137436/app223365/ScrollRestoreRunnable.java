/*
 * Scrolls the given ScrollView to x 0 and to the y offset that trackInfoScrollY of Radio72815
 * holds at the moment run() is called.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class ScrollRestoreRunnable implements Runnable {
    final Radio72815 radio;
    final ScrollView scrollView;

    ScrollRestoreRunnable(Radio72815 r, ScrollView s) {
        this.radio = r;
        this.scrollView = s;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
