package com.mivorio.dev137436.app223365;

final class BlinkIndicatorTask
implements Runnable
{
    final Radio72809 radio;

    BlinkIndicatorTask(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    /**
     * Each run flips timeViewVisible. Visibility 0 (VISIBLE) when it was true, else 4 (INVISIBLE),
     * so alternate runs blink.
     */
    public final void run()
    {
        if (radio.currentTimeView != null)
        {
            if (radio.timeViewVisible)
                radio.currentTimeView.setVisibility(0);
            else
                radio.currentTimeView.setVisibility(4);
            boolean flag;
            if (!radio.timeViewVisible)
                flag = true;
            else
                flag = false;
            radio.timeViewVisible = flag;
        }
    }
}
