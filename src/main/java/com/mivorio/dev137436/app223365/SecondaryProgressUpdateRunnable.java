package com.mivorio.dev137436.app223365;

/**
 * Updates the time text and, when present, the progress bar of Radio72811, then reposts itself
 * every second while playing.
 */
final class SecondaryProgressUpdateRunnable implements Runnable {
    final Radio72811 radio;

    SecondaryProgressUpdateRunnable(final Radio72811 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.audioService != null) {
            if (radio.progressBar == null) {
                Radio72811.logPlayerState();
                final int position = radio.audioService.getPosition();
                // A position of -1 means none is known, and the time shows as 0:00.
                if (position != -1) {
                    Radio72811.setTimeText(radio, Radio72811.formatTime(position));
                } else {
                    Radio72811.setTimeText(radio, "0:00");
                }
                // Once the service is no longer playing, no further run is posted and the display
                // stays as last set.
                if (radio.audioService.isPlaying()) {
                    radio.timeView.postDelayed(radio.progressUpdater, 1000);
                }
            } else {
                final int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.progressBar.setProgress(position);
                    Radio72811.setTimeText(radio, Radio72811.formatTime(position));
                } else {
                    radio.progressBar.setProgress(position);
                    Radio72811.setTimeText(radio, "0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.progressBar.postDelayed(radio.progressUpdater, 1000);
                }
            }
        }
    }
}
