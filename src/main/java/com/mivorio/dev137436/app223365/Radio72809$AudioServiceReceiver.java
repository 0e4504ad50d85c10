/*
 * Updates Radio72809's play/pause buttons, seek bar, elapsed time, blinking indicator and track
 * title from the audio service's broadcasts, but only while isPlayingFromPlaylist() holds.
 * STATE_CHANGED moves the controls to the new PlaybackState and then redraws the list.
 * POSITION_CHANGED moves the seek bar and the time. NOW_PLAYING_TEXT_CHANGED and ERROR set the
 * title. The activity's view fields can be null, so they are checked before use.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Listens for playback state changes from the audio service and adjusts
 * the activity's ui elements to the current playback state.
 */
public class Radio72809$AudioServiceReceiver extends BroadcastReceiver {
	final Radio72809 activity;

	public Radio72809$AudioServiceReceiver(Radio72809 activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {		
		String action = intent.getAction();
		
		if (activity.isPlayingFromPlaylist()) {
			if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.STATE");
				
				// The STATE extra must carry a PlaybackState name, because valueOf throws on
				// anything else.
				switch (PlaybackState.valueOf(state)) {
				// Paused starts the indicator timer that makes the elapsed time blink.
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.indicator != null)
						activity.indicator.start();
					break;

				case Playing:
					activity.updateNowPlaying();
					
					activity.updatePlayPauseButtons(true);
					// Stopping the indicator could leave the time hidden mid-blink, so it is made
					// visible again.
					if (activity.indicator != null && activity.currentTimeView != null) {
						activity.indicator.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					
				case Preparing:
					// A track being prepared starts from 0:00, with the service's now-playing text
					// as its title.
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					if (activity.indicator != null && activity.currentTimeView != null) {
						activity.indicator.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
			        if (activity.seekBar != null)
			            activity.seekBar.setProgress(0);
		            activity.setTimeText("0:00");
					break;
					
				case Stopped:
			        // The seek bar is looked up here if it was not bound yet, so that it can still
			        // be reset to zero.
			        if (activity.seekBar == null)
			            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
			        if (activity.seekBar != null)
			            activity.seekBar.setProgress(0);
		            activity.setTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.indicator != null && activity.currentTimeView != null) {
						activity.indicator.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is cleared unless it already shows the no-track text.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;
					
				default:
					break;
				}

				// List rows are redrawn after every state change so they reflect the new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(action)) {
		        if (activity.seekBar != null) {
		        	// A missing position extra counts as 0.
		        	int position = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
		        	activity.seekBar.setProgress(position);
		        	activity.setTimeText(TimeFormat.format(position));
		        }
		        else
		        {
		        	activity.setTimeText(TimeFormat.format(intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0)));        	
		        }
			}
			else if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track message. While the service is stopped, any other
				// text blanks the title unless the title already reads no-track.
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);
				else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					text = "";
				
				activity.setTrackTitle(text);
			}
			else if ("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app223365.broadcast.ERROR".equals(action)) {
				String errorMessage = null;

				errorMessage = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
				
				// Without a message the current title is kept.
				if (errorMessage != null)
					activity.setTrackTitle(errorMessage);
			}
		}
	}
}
