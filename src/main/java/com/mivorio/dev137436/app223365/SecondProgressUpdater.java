/*
 * Copies the audio service's playback position into Radio72814's seek bar and time text. While the
 * service plays, it reposts radio.positionUpdater one second later, so the updates repeat until
 * playback stops.
 */
package com.mivorio.dev137436.app223365;

final class SecondProgressUpdater implements Runnable {
    final Radio72814 radio;

    SecondProgressUpdater(Radio72814 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int pos = radio.audioService.getPosition();
                // A position of -1 is shown as 0:00, while the seek bar still receives -1.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormat.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // Posting through a view keeps the repost on the UI thread. A stopped or
                    // paused service gets no repost, so the updates end.
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
                }
            } else {
                int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setTimeText(TimeFormat.format(pos));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // Without a seek bar the repost uses timeCurrentView, which must then be
                    // non-null.
                    radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000L);
                }
            }
        }
    }
}
