/*
 * Scrolls the given ScrollView to the Radio72807 screen's trackInfoScrollY, read when run rather
 * than when constructed; x stays 0.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class ScrollRunnableB
    implements Runnable
{
    final Radio72807 radio;
    final ScrollView view;

    ScrollRunnableB(Radio72807 radio1, ScrollView scrollview)
    {
        radio = radio1;
        view = scrollview;
    }

    public final void run()
    {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
