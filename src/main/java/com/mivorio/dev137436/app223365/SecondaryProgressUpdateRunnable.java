/*
 * Shows the audio service's current position in the Radio72811 time text, and on the seek bar when
 * there is one. While the service is playing it reposts radio.positionUpdater one second later, so
 * updates repeat until playback stops.
 */
package com.mivorio.dev137436.app223365;

final class SecondaryProgressUpdateRunnable implements Runnable {
    final Radio72811 radio;

    SecondaryProgressUpdateRunnable(final Radio72811 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.audioService != null) {
            if (radio.seekBar == null) {
                final int position = radio.audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (position != -1) {
                    radio.setTimeText(TimeFormat.format(position));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // In this branch the repost goes through timeText, which must be non-null.
                    // When playback is not playing, the chain ends.
                    radio.timeText.postDelayed(radio.positionUpdater, 1000);
                }
            } else {
                final int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormat.format(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // The bar takes the same position value as the text.
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000);
                }
            }
        }
    }
}
