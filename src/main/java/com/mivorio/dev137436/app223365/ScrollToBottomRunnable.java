/*
 * Scrolls the given ScrollView to x 0 and to the y offset that trackInfoScrollY of Radio72814
 * holds at the moment run() is called.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
    final Radio72814 radio;
    final ScrollView scrollView;

    ScrollToBottomRunnable(Radio72814 r, ScrollView s) {
        this.radio = r;
        this.scrollView = s;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
