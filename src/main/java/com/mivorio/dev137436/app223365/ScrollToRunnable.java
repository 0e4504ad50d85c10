/*
 * Scrolls the given view to the saved vertical offset trackInfoScrollY, at horizontal 0. The
 * offset is read when the runnable runs, not when it is built.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {

    final Radio13116 radio;
    final ScrollView scrollView;

    ScrollToRunnable(Radio13116 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
