/*
 * A Runnable that toggles the visibility of the screen's current-time view each time it runs,
 * giving a blink when it is run repeatedly.
 */
package com.mivorio.dev137436.app223365;

import android.view.View;

final class BlinkIndicatorTask
implements Runnable
{
    final Radio72809 radio;

    BlinkIndicatorTask(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    /**
     * Each run flips timeViewVisible. VISIBLE when it was true, else INVISIBLE,
     * so alternate runs blink.
     */
    public final void run()
    {
        // With no time view, nothing happens and the flag is left as it was.
        if (radio.currentTimeView != null)
        {
            if (radio.timeViewVisible)
                radio.currentTimeView.setVisibility(View.VISIBLE);
            else
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            // The flag is inverted after the view is set, so the next run applies the opposite
            // state.
            boolean flag;
            if (!radio.timeViewVisible)
                flag = true;
            else
                flag = false;
            radio.timeViewVisible = flag;
        }
    }
}
