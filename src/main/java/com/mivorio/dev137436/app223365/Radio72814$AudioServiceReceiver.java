/*
 * Turns the audio service's broadcasts into updates of the owning activity's play and pause
 * buttons, seek bar, elapsed time text and track title. It reads and writes the activity given to
 * the constructor directly, through that activity's package-visible fields and methods. Every
 * broadcast is ignored unless the service is playing the activity's own playlist, so playback
 * started from another screen leaves this screen alone.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio72814$AudioServiceReceiver extends BroadcastReceiver {

    final Radio72814 activity;

    public Radio72814$AudioServiceReceiver (Radio72814 radio) {
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Drops all actions while isPlayingOurPlaylist is false, which also covers a null service
        // or a null playlist.
        if (activity.isPlayingOurPlaylist()) {
            if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra ("com.mivorio.dev137436.app223365.extra.STATE");
                // Enum valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException when it names no PlaybackState constant.
                switch (PlaybackState.valueOf(state)) {
                // Preparing shows the pause button and sets the bar and the time to zero before
                // the new track starts.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons (true);
                    activity.stopProgressTimer();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeText("0:00");
                    break;
                case Stopped:
                    activity.resetProgress();
                    activity.updatePlayPauseButtons (false);
                    activity.stopProgressTimer();
                    // The title is cleared only when it is not already the no_track text, so that
                    // placeholder survives a stop.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle ("");
                    }
                    break;
                case Playing:
                    activity.refreshPlaybackUi();
                    activity.updatePlayPauseButtons (true);
                    activity.stopProgressTimer();
                    break;
                // Paused starts the activity's progress timer, while Preparing, Stopped and
                // Playing stop it.
                case Paused:
                    activity.updatePlayPauseButtons (false);
                    activity.startProgressTimer();
                    break;
                default:
                    break;
                }
                // Update the list display.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Both branches read the same SEEK_POSITION extra, which defaults to 0; only the
                // seek bar update depends on the activity having a bar.
                int seekPosition;
                if (activity.seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackTitle = intent.getStringExtra ("com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A real text is blanked while the service
                // is stopped and the shown title is not the placeholder, which matches the Stopped
                // case above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = activity.getString(R.string.no_track);
                } else if (activity.audioService != null &&
                        activity.audioService.getState() == PlaybackState.Stopped &&
                        activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    trackTitle = "";
                }
                activity.setTrackTitle (trackTitle);
            } else if ("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev137436.app223365.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra ("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorMessage !=null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
