package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset of the info dialog of Radio72811.
 */
final class TrackInfoScroller implements Runnable {
    final Radio72811 radio;
    final ScrollView scrollView;

    TrackInfoScroller(final Radio72811 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
