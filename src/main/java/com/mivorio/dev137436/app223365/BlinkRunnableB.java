package com.mivorio.dev137436.app223365;

import android.view.View;

final class BlinkRunnableB
    implements Runnable
{
    final Radio72807 activity;

    BlinkRunnableB(Radio72807 radio72807)
    {
        activity = radio72807;
    }

    /**
     * Each run flips the time view between visible and invisible (INVISIBLE keeps its layout space), so
     * calling it repeatedly makes it blink.
     */
    public final void run()
    {
        if(activity.currentTimeView != null)
        {
            if(activity.timeViewVisible)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.timeViewVisible = !activity.timeViewVisible;
        }
    }
}
