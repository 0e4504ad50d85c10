/*
 * Scrolls the given ScrollView to the Radio72806 screen's trackInfoScrollY, read when run rather
 * than when constructed; x stays 0.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class ScrollRunnableA implements Runnable
{
    final Radio72806 radio;
    final ScrollView view;

    ScrollRunnableA(Radio72806 radio1, ScrollView scrollview)
    {
        radio = radio1;
        view = scrollview;
    }

    public final void run()
    {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
