/*
 * Turns the audio service's playback broadcasts into UI updates on the Radio72817 activity passed
 * to its constructor. Every broadcast is ignored unless that activity's playlist is the one the
 * service holds. State changes switch the play/pause buttons, the seek updater, the seek bar and
 * the time text. Position changes move the seek bar and the time. Now-playing text and error
 * broadcasts set the track title. It reads and writes the activity's package-visible fields
 * directly. onStart registers it without a handler, so onReceive runs on the main thread and can
 * touch views.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio72817$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose fields and methods each broadcast updates; it is fixed at construction.
     */
    final Radio72817 activity;

    public Radio72817$AudioServiceReceiver(Radio72817 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is the single gate for all five actions, so broadcasts about another playlist
        // change nothing here.
        if (activity.isPlayingCurrentPlaylist()) {
            if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.mivorio.dev137436.app223365.extra.STATE");
                // The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws for any other string, and for a null extra.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState) {
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    // Paused is the only state that starts seekUpdater; Playing, Preparing and
                    // Stopped stop it.
                    if (activity.seekUpdater != null)
                        activity.seekUpdater.start();
                    break;
                case Playing:
                    activity.updateNowPlayingUi();
                    activity.updatePlayPauseButtons(true);
                    if (activity.seekUpdater != null) {
                        // The updater is stopped and the time view shown only once timeCurrentView
                        // has been looked up. With no view yet, the updater is left as it was.
                        if (activity.timeCurrentView != null) {
                            activity.seekUpdater.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Preparing:
                    if (activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    if (activity.seekUpdater != null) {
                        if (activity.timeCurrentView != null) {
                            activity.seekUpdater.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Preparing rewinds the shown progress to the start before the new track
                    // reports any position.
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // onStop clears seekBar, so it is looked up again here before being reset.
                    if (activity.seekBar == null)
                        activity.seekBar =
                                (SeekBar)activity.findViewById(R.id.seekbar);
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.seekUpdater != null) {
                        if (activity.timeCurrentView != null) {
                            activity.seekUpdater.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Stopping blanks a track name, but a title that already reads no_track is
                    // kept.
                    if ((activity.statusText != null) &&
                        !activity.statusText.equals(
                                activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;
                }
                // Each state change redraws the list rows so they match the new playback state.
                BaseAdapter adapter =
                    (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the position even when there is no seek bar to move; a
                // missing extra counts as position 0.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String time =
                            TimeFormat.format(position);
                    activity.setCurrentTimeText(time);
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                    String time =
                            TimeFormat.format(position);
                    activity.setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped, any other
                // text becomes "" unless the title already reads no_track.
                if ((text == null) ||
                    (text.length() == 0))
                    text = activity.getString(R.string.no_track);
                else if ((activity.audioService != null) &&
                         (activity.audioService.getState() == PlaybackState.Stopped) &&
                         (activity.statusText != null) &&
                         !activity.statusText.equals(
                                 activity.getString(R.string.no_track)))
                    text = "";
                activity.setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change.
            } else if ("com.mivorio.dev137436.app223365.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
                // An error with no message leaves the current title in place.
                if (errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }
}
