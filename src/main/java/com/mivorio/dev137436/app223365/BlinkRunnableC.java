package com.mivorio.dev137436.app223365;

import android.view.View;

final class BlinkRunnableC
    implements Runnable
{
    final Radio72808 activity;

    BlinkRunnableC(Radio72808 radio72808)
    {
        activity = radio72808;
    }

    /**
     * Each run flips the time view between visible and invisible (INVISIBLE keeps its layout space), so
     * calling it repeatedly makes it blink.
     */
    public final void run()
    {
        if(activity.timeCurrentView != null)
        {
            if(activity.timeViewVisible)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            activity.timeViewVisible = !activity.timeViewVisible;
        }
    }
}
