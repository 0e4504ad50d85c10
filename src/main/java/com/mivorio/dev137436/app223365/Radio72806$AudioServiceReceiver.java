/*
 * Keeps the radio screen's playback controls in step with broadcasts from the audio service. The
 * activity registers it in onStart and unregisters it in onStop. It reacts only while the service
 * is playing the activity's own playlist. State changes toggle the play and pause buttons, reset
 * the seek bar, time and title, and start or stop the activity's updateScheduler. Position,
 * now-playing and error broadcasts each update a single view through the activity's
 * package-visible setters.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio72806$AudioServiceReceiver extends BroadcastReceiver {
    final Radio72806 activity;

    public Radio72806$AudioServiceReceiver(Radio72806 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlayingPlaylist needs both audioService and playlist to be set and the two playlists
        // to match. Broadcasts about another playlist, or ones that arrive before the service is
        // bound, are dropped.
        if (this.activity.isPlayingPlaylist()) {
            if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(action)) {
                String stateInfo =
                        intent.getStringExtra("com.mivorio.dev137436.app223365.extra.STATE");
                // valueOf throws if the extra is missing or is not an enum constant name, so the
                // service must always send a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateInfo);

                switch (state) {
                    // updatePlaybackUi runs before the buttons are set so the title and time
                    // reflect the service at the moment playback resumes.
                    case Playing:
                        this.activity.updatePlaybackUi();
                        this.activity.updatePlayPauseButtons(true);

                        if (this.activity.updateScheduler != null) {
                            if (this.activity.timeCurrentView != null) {
                                // Visibility is forced back on after stop(), so the time
                                // shows whatever state the last blink left.
                                this.activity.updateScheduler.stop();
                                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // While paused, updateScheduler runs until a Playing, Stopped or Preparing
                    // broadcast stops it.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);

                        if (activity.updateScheduler != null) {
                            activity.updateScheduler.start();
                        }
                        break;
                    // The seek bar is looked up again here because onStop clears the activity's
                    // reference.
                    case Stopped:
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)
                                    activity.findViewById(R.id.seekbar);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setTimeText("0:00");
                        activity.updatePlayPauseButtons(false);

                        if (activity.updateScheduler != null) {
                            if (activity.timeCurrentView != null) {
                                activity.updateScheduler.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked only when it currently shows something other than
                        // the no_track string. A no_track title is left in place.
                        if (activity.statusText != null &&
                                !activity.statusText.equals(
                                        activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text at once and resets the
                    // progress to zero, the same as a stop.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);

                        if (activity.updateScheduler != null) {
                            if (activity.timeCurrentView != null) {
                                activity.updateScheduler.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so rows that depend on playback
                // state repaint.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. When the seek bar is absent, only the time
                // text is updated.
                if (activity.seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(newPosition);
                    activity.setTimeText(TimeFormat.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);

                    activity.setTimeText(TimeFormat.format(newPosition));
                }
            } else if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. A real text is replaced by
                // an empty title when the service is stopped and the current title is not
                // no_track.
                if (statusText == null || statusText.length() == 0) {
                    statusText = this.activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null &&
                            activity.audioService.getState() ==
                            PlaybackState.Stopped &&
                            activity.statusText != null &&
                            !activity.statusText.equals(
                                    activity.getString(R.string.no_track))) {
                        statusText = "";
                    }
                }

                this.activity.setTrackTitle(statusText);
            } else if (!"com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app223365.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
