/*
 * A Runnable that scrolls a ScrollView to the saved vertical offset of the Radio72809 track-info
 * dialog.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class ScrollToPositionTaskV2
implements Runnable
{
    final Radio72809 radio;
    final ScrollView scrollView;

    ScrollToPositionTaskV2(Radio72809 radio72809, ScrollView scrollview)
    {
        radio = radio72809;
        scrollView = scrollview;
    }

    public final void run()
    {
        // Reads trackInfoScrollY when it runs, and always scrolls to x = 0.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
