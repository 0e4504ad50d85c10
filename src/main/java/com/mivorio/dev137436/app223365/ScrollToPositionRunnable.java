/*
 * Scrolls the given view to the radio's saved trackInfoScrollY, with x always 0. The offset is
 * read when run, not when built.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
        final Radio72810 radio;
        final ScrollView scrollView;
        ScrollToPositionRunnable(final Radio72810 radio, final ScrollView scrollView) {
            this.radio = radio;
            this.scrollView = scrollView;
        }
        @Override
        public void run() {
            scrollView.scrollTo(0, radio.trackInfoScrollY);
        }
    }
