/*
 * Turns the audio service's playback broadcasts into updates of the Radio72807 activity it was
 * built with. State changes set the play and pause buttons, the progress timer, the seek bar, the
 * clock and the title line, and then redraw the list. Position broadcasts move the seek bar and
 * clock, and now-playing text and error broadcasts rewrite the title. Nothing happens unless the
 * activity's playlist is the one the service holds, so playback started from another playlist
 * leaves this screen alone. The activity creates and registers the receiver in onStart and
 * unregisters it in onStop.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles the playback broadcasts for the Radio72807 activity.
 */
public class Radio72807$AudioServiceReceiver extends BroadcastReceiver {
    final Radio72807 radio;

    public Radio72807$AudioServiceReceiver(Radio72807 parent) {
        radio = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist compares playlists only, so this is true while the service holds this
        // playlist even when it is paused or stopped.
        boolean thisPlaylistPlaying = radio.isPlayingPlaylist();
        if (thisPlaylistPlaying) {
            if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.STATE");
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is absent, so every STATE_CHANGED sender has
                // to include a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateValue);
                switch (state) {
                    // While playing, the progress timer is stopped and stopProgressTimer leaves
                    // the clock visible; the timer runs only in the Paused case below.
                    case Playing: {
                        radio.updateNowPlaying();
                        radio.updatePlayPauseButtons(true);
                        radio.stopProgressTimer();
                        break;
                    }
                    case Paused: {
                        radio.updatePlayPauseButtons(false);
                        radio.startProgressTimer();
                        break;
                    }
                    // The title is blanked only when it shows something other than the no_track
                    // text, so a no-track message set earlier stays after a stop.
                    case Stopped: {
                        radio.resetSeekBar();
                        radio.updatePlayPauseButtons(false);
                        radio.stopProgressTimer();
                        if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            radio.setTrackTitle("");
                        }
                        break;
                    }
                    // The title comes straight from the service so it appears before playback
                    // starts; passing true shows the pause button during preparation, and the seek
                    // bar and clock go back to zero.
                    case Preparing: {
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        radio.updatePlayPauseButtons(true);
                        radio.stopProgressTimer();
                        if (radio.seekBar != null) radio.seekBar.setProgress(0);
                        radio.setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Runs after every state, including the default case, so the list rows are redrawn
                // against the new playback state.
                BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(action)) {
                if (radio.seekBar != null) {
                    // A missing extra reads as 0, which shows as the start of the track.
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(seekPos);
                    radio.setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    // Without a known seek bar only the clock moves.
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                    radio.setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");
                // Null or empty text falls back to no_track. Non-empty text is dropped while the
                // service reports Stopped, unless the title already reads no_track, which keeps
                // this in line with the Stopped case: with title "Old" and a stopped service, text
                // "Song" leaves the title as "".
                if (text == null || text.length() == 0) {
                    text = radio.getString(R.string.no_track);
                } else if (radio.audioService != null) {
                    PlaybackState state = radio.audioService.getState();
                    if (state == PlaybackState.Stopped) {
                        if (radio.statusText != null && !radio.statusText.equals(
                                radio.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                radio.setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app223365.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
                if (message != null) {
                    radio.setTrackTitle(message);
                }
            }
        }
    }
}
