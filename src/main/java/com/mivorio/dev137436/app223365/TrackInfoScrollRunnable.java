/*
 * Scrolls the given ScrollView to x 0 and to the y offset that trackInfoScrollY of Radio72817
 * holds at the moment run() is called.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class TrackInfoScrollRunnable implements Runnable {

    final Radio72817 radio;
    final ScrollView view;

    TrackInfoScrollRunnable(Radio72817 _radio, ScrollView _view) {
        radio = _radio;
        view = _view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
