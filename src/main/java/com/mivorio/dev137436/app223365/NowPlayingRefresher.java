/*
 * Refreshes Radio72815's elapsed time, and its seek bar when it has one, from the audio service's
 * position. While the service is playing, it re-posts the screen's refreshRunnable one second
 * later, so the refresh loop stops by itself once playback stops or pauses.
 */
package com.mivorio.dev137436.app223365;

final class NowPlayingRefresher implements Runnable {
    final Radio72815 radio;

    NowPlayingRefresher(Radio72815 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int pos = radio.audioService.getPosition();
                // The service reports -1 when it has no position, and the time then shows 0:00.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setCurrentTime(TimeFormat.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.refreshRunnable, 1000L);
                }
            } else {
                // With no seek bar, the delayed re-post goes through the time view instead.
                int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setCurrentTime(TimeFormat.format(pos));
                } else {
                    radio.setCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.currentTimeView.postDelayed(radio.refreshRunnable, 1000L);
                }
            }
        }
    }
}
