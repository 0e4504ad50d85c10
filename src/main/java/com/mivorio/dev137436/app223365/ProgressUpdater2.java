/*
 * Shows Radio72806's playback position on the seek bar, if there is one, and in the time text. It
 * reposts radio.progressUpdater every second while the audio service is playing. It does nothing
 * when no audio service is set.
 */
package com.mivorio.dev137436.app223365;

final class ProgressUpdater2 implements Runnable {

    final Radio72806 radio;

    ProgressUpdater2(Radio72806 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                // Get and display our position
                final int position = radio.audioService.getPosition();
                // A position of -1 means there is no position yet, so the text shows "0:00"
                // instead of a formatted time.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormat.format(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText("0:00");
                }

                // Update while we're playing
                if (radio.audioService.isPlaying()) {
                    // Reposting after 1000 ms keeps the loop running. Once isPlaying is false
                    // nothing is posted, and updates stop until something posts the runnable
                    // again.
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000);
                }
            } else {
                // Update the time
                final int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.setTimeText(TimeFormat.format(position));
                } else {
                    radio.setTimeText("0:00");
                }

                // Update while we're playing
                if (radio.audioService.isPlaying()) {
                    // With no seek bar, the time view's own post queue carries the one-second
                    // repost.
                    radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000);
                }
            }
        }
    }
}
