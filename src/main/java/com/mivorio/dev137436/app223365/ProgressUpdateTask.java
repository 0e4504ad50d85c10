/*
 * A Runnable that pushes the audio service's playback position into the Radio72809 seek bar and
 * time text. It reposts radio.updateTimeRunnable one second later while the service is playing, so
 * updates stop by themselves once playback stops.
 */
package com.mivorio.dev137436.app223365;

final class ProgressUpdateTask
implements Runnable
{
    final Radio72809 radio;

    ProgressUpdateTask(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    public final void run()
    {
        // With no audio service, nothing is updated and nothing is rescheduled.
        if (radio.audioService != null)
        {
            if (radio.seekBar != null)
            {
                int i = radio.audioService.getPosition();
                // A position of -1 shows as "0:00", but the seek bar still receives -1.
                if (i != -1)
                {
                    radio.seekBar.setProgress(i);
                    radio.setTimeText(TimeFormat.format(i));
                } else
                {
                    radio.seekBar.setProgress(i);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.updateTimeRunnable, 1000L);
            } else
            {
                // Without a seek bar, the text is still updated and the repost goes through
                // currentTimeView, which must then be non-null.
                int j = radio.audioService.getPosition();
                if (j != -1)
                    radio.setTimeText(TimeFormat.format(j));
                else
                    radio.setTimeText("0:00");
                if (radio.audioService.isPlaying())
                    radio.currentTimeView.postDelayed(radio.updateTimeRunnable, 1000L);
            }
        }
    }
}
