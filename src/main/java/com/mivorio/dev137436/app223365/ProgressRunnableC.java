/*
 * Updates the Radio72808 playback position display once. While the audio service reports playing,
 * it reposts positionUpdater after one second so the update repeats, and the chain ends once
 * playback stops. With a seek bar, both bar and time text update; without one, only the text does.
 */
package com.mivorio.dev137436.app223365;

final class ProgressRunnableC
    implements Runnable
{
    final Radio72808 activity;

    ProgressRunnableC(Radio72808 radio72808)
    {
        activity = radio72808;
    }

    public final void run()
    {
        if(activity.audioService != null)
            if(activity.seekBar != null)
            {
                int j = activity.audioService.getPosition();
                // A position of -1 is shown as 0:00, while the bar is still given -1.
                if(j != -1)
                {
                    activity.seekBar.setProgress(j);
                    activity.setTimeText(TimeFormat.format(j));
                } else
                {
                    activity.seekBar.setProgress(j);
                    activity.setTimeText("0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
            } else
            {
                int i = activity.audioService.getPosition();
                if(i != -1)
                    activity.setTimeText(TimeFormat.format(i));
                else
                    activity.setTimeText("0:00");
                if(activity.audioService.isPlaying())
                    activity.timeCurrentView.postDelayed(activity.positionUpdater, 1000L);
            }
    }
}
