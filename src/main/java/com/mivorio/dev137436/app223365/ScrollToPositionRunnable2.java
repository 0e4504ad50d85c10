/*
 * When run, scrolls the given ScrollView to Radio72813's saved trackInfoScrollY. The track info
 * callbacks set that value to 0 before showing the dialog.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Radio72813 radio;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(Radio72813 r, ScrollView s) {
        this.radio = r;
        this.scrollView = s;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
