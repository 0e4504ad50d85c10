/*
 * Each run shows the Radio72817 playback position on the seek bar and current time text. While the
 * service reports playing, it reposts progressTicker after one second, so the updates continue
 * until playback stops or the service is gone.
 */
package com.mivorio.dev137436.app223365;

final class ProgressUpdateRunnableAlt implements Runnable {

    final Radio72817 radio;

    ProgressUpdateRunnableAlt(Radio72817 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        // Without a service nothing is updated or reposted, which ends the cycle.
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int pos = radio.audioService.getPosition();
                // A position of -1 shows 0:00 instead of being formatted, but the seek bar is
                // still set to -1.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setCurrentTimeText("0:00");
                }
                // Posting on the view runs the next tick on the UI thread after 1000 ms.
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.progressTicker, 1000L);
            } else {
                // Without a seek bar the time view hosts the repost, so timeCurrentView must be
                // non-null here while playing.
                int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    radio.setCurrentTimeText("0:00");
                }
                if (radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.progressTicker, 1000L);
            }
        }
    }
}
