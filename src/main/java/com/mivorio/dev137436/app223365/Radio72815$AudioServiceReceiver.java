/*
 * Mirrors the audio service's broadcasts into the radio screen, but only while that screen's
 * playlist is the one the service holds. A state change sets the play and pause buttons, the
 * paused-time blink, the seek bar and the title, and then redraws the list rows. A position change
 * moves the seek bar and the elapsed-time text. A now-playing change updates the title, and an
 * error puts its message in the title. All work goes through the owning activity's fields and
 * helpers, so the receiver is registered in the activity's onStart and removed in its onStop.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio72815$AudioServiceReceiver extends BroadcastReceiver
{

    /**
     * Owning screen, set once by the constructor and used for every field read and UI call below.
     */
    final Radio72815 activity;

    public Radio72815$AudioServiceReceiver(Radio72815 radio72815)
    {
        activity = radio72815;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Every broadcast is dropped unless the screen's list is the service's list, so playback
        // of another screen's playlist leaves this screen's controls untouched.
        if (activity.isPlayingPlaylist())
        {
            if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.STATE");
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is absent, so senders must put a
                // PlaybackState constant name in STATE.
                switch (PlaybackState.valueOf(state))
                {
                // Preparing counts as playing for the buttons, so pause shows while the track
                // loads, and the progress starts again from 0:00.
                case Preparing: 
                    if (activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayButtons(true);
                    activity.stopProgressBlink();
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                    break;

                // The title is blanked unless it already shows the no-track text, so that
                // placeholder stays visible after a stop.
                case Stopped: 
                    activity.resetProgress();
                    activity.updatePlayButtons(false);
                    activity.stopProgressBlink();
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;

                // refreshNowPlaying rereads the title and position from the service and schedules
                // the next one-second update while playing.
                case Playing: 
                    activity.refreshNowPlaying();
                    activity.updatePlayButtons(true);
                    activity.stopProgressBlink();
                    break;

                case Paused: 
                    activity.updatePlayButtons(false);
                    activity.startProgressBlink();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after each state change so any row content tied to playback
                // state follows the service.
                BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                if (baseadapter != null)
                    baseadapter.notifyDataSetChanged();
            } else
            if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    // A missing extra gives position 0; the time text is updated even when the
                    // seek bar has not been looked up.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormat.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
                    activity.setCurrentTime(TimeFormat.format(position));
                }
            } else
            if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no-track string. Otherwise, if the
                // service is stopped and the title shows anything but that string, the title is
                // cleared, as in the Stopped case.
                if (text == null || text.length() == 0)
                    text = activity.getString(R.string.no_track);
                else
                if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    text = "";
                activity.setTrackTitle(text);
            } else
            if (!"com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev137436.app223365.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED is registered but has no branch, so only ERROR reaches here; a
                // missing message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
                if (message != null)
                    activity.setTrackTitle(message);
            }
        }
    }
}
