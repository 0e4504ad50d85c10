/*
 * Turns audio service broadcasts into updates of the Radio13116 screen: playback state, seek
 * position, now-playing text and error text. It writes the activity's package-visible fields
 * (seekBar, progressTimer, currentTimeView) directly and calls the activity's helpers for the
 * title, the time text and the play/pause buttons. Nothing runs unless isServicePlayingPlaylist()
 * is true, so broadcasts about another playlist leave the screen alone. The activity registers an
 * instance in onStart() and unregisters it in onStop().
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio13116$AudioServiceReceiver extends BroadcastReceiver {
    final Radio13116 activity;

    public Radio13116$AudioServiceReceiver(Radio13116 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent svcIntent) {
        // Only update the UI when the service is playing this activity's playlist.
        String action = svcIntent.getAction();
        // This is tested before the action, so ERROR and every other broadcast are also dropped
        // while there is no service, no playlist, or another playlist is active.
        if (!activity.isServicePlayingPlaylist()) {
            // Ignore broadcasts about other playlists.
        }
        else if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(action)) {
            String action2 = svcIntent.getStringExtra("com.mivorio.dev137436.app223365.extra.STATE");
            // Enum.valueOf() throws IllegalArgumentException for a name that is not a
            // PlaybackState constant, and NullPointerException when the STATE extra is absent.
            PlaybackState action3 = PlaybackState.valueOf(action2);
            switch (action3) {
            case Stopped:
                // onStop() sets seekBar to null, so it is looked up again here. If the layout has
                // no seek bar, the reset is skipped.
                if (activity.seekBar == null) {
                    activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                }
                if (activity.seekBar != null) {
                    activity.seekBar.setProgress(0);
                }
                activity.setCurrentTime("0:00");
                activity.updatePlayPauseButtons(false);
                // Only Paused starts progressTimer. The other handled states stop it and leave the
                // time text visible.
                if (activity.progressTimer != null && activity.currentTimeView != null) {
                    activity.progressTimer.stop();
                    activity.currentTimeView.setVisibility(View.VISIBLE);
                }
                // The title is cleared unless it already shows the no_track string.
                if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    activity.setTrackTitle("");
                }
                break;
            case Playing:
                activity.refreshNowPlayingUi();
                activity.updatePlayPauseButtons(true);
                if (activity.progressTimer != null && activity.currentTimeView != null) {
                    activity.progressTimer.stop();
                    activity.currentTimeView.setVisibility(View.VISIBLE);
                }
                break;
            case Paused:
                activity.updatePlayPauseButtons(false);
                if (activity.progressTimer != null) {
                    activity.progressTimer.start();
                }
                break;
            case Preparing:
                // Preparing shows the service's now-playing text and the pause button, and resets
                // the seek bar and the time to zero.
                if (activity.audioService != null) {
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                }
                activity.updatePlayPauseButtons(true);
                if (activity.progressTimer != null && activity.currentTimeView != null) {
                    activity.progressTimer.stop();
                    activity.currentTimeView.setVisibility(View.VISIBLE);
                }
                if (activity.seekBar != null) {
                    activity.seekBar.setProgress(0);
                }
                activity.setCurrentTime("0:00");
                break;
            default:
                break;
            }
            // Rows are redrawn after every state, including unknown ones. This is skipped until
            // updateList() has set an adapter.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
                // A missing SEEK_POSITION counts as 0. Without a seek bar, only the time text
                // changes.
                int position = svcIntent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(TimeFormat.format(position));
            }
            else {
                int position = svcIntent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                activity.setCurrentTime(TimeFormat.format(position));
            }
        }
        else if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = svcIntent.getStringExtra("com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");
            if (nowPlaying == null || nowPlaying.length() == 0) {
                nowPlaying = activity.getString(R.string.no_track);
            }
            else if (activity.audioService != null && PlaybackState.Stopped == activity.audioService.getState()) {
                if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
            }
            activity.setTrackTitle(nowPlaying);
        }
        else if (!"com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(action)) {
            if ("com.mivorio.dev137436.app223365.broadcast.ERROR".equals(action)) {
                String errorMessage = svcIntent.getStringExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
                // Without ERROR_MESSAGE the title stays as it was. TRACK_CHANGED, tested above, is
                // matched and left without action.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
