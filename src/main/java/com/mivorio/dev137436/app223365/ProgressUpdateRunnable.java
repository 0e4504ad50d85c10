/*
 * Shows the audio service's current position in the Radio72810 time text, and on the progress bar
 * when there is one. While the service is playing it reposts radio.progressUpdater one second
 * later, so updates repeat until playback stops.
 */
package com.mivorio.dev137436.app223365;

final class ProgressUpdateRunnable implements Runnable {
    final Radio72810 radio;

    ProgressUpdateRunnable(final Radio72810 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.audioService != null) {
            if (radio.progressBar == null) {
                final int position = radio.audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (position != -1) {
                    radio.setTimeText(TimeFormat.format(position));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // In this branch the repost goes through timeView, which must be non-null.
                    // When playback is not playing, the chain ends.
                    radio.timeView.postDelayed(radio.progressUpdater, 1000);
                }
            } else {
                final int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.progressBar.setProgress(position);
                    radio.setTimeText(TimeFormat.format(position));
                } else {
                    radio.progressBar.setProgress(position);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // The bar takes the same position value as the text.
                    radio.progressBar.postDelayed(radio.progressUpdater, 1000);
                }
            }
        }
    }
}
