/*
 * A Runnable that scrolls a ScrollView to the saved vertical offset of the Radio72808 track-info
 * dialog.
 */
package com.mivorio.dev137436.app223365;

import android.widget.ScrollView;

final class ScrollToPositionTask
implements Runnable
{
    final Radio72808 radio;
    final ScrollView scrollView;

    ScrollToPositionTask(Radio72808 radio72808, ScrollView scrollview)
    {
        radio = radio72808;
        scrollView = scrollview;
    }

    public final void run()
    {
        // The offset is read when the Runnable runs, not when it is built; x stays 0.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
