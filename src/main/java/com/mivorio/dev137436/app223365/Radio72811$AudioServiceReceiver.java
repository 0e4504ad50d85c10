/*
 * Turns broadcasts from the audio service into updates of the list screen: track title, play and
 * pause buttons, progress timer, seek bar and time text. The activity registers one instance in
 * onStart and unregisters it in onStop. Nothing happens unless isPlayingPlaylist reports that the
 * service holds the activity's playlist. The activity's fields are read directly, and each view
 * field may be null, so those are checked first.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio72811$AudioServiceReceiver extends BroadcastReceiver {
	final Radio72811 activity;

	public Radio72811$AudioServiceReceiver(Radio72811 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The playlist check comes before the action test, so even ERROR messages are dropped
		// while the service holds another playlist.
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.STATE");
				// A missing or unknown state name makes valueOf throw, so the sender must put a
				// PlaybackState constant name in the extra.
				PlaybackState ps = PlaybackState.valueOf(stateString);
				switch (ps) {
					// Preparing shows the new title from the service, shows the pause button and
					// resets the progress display to zero.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopProgressTimer();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopProgressTimer();
						// The title is blanked only when it is not already the no-track string, so
						// that placeholder stays visible after a stop.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.updateNowPlayingUi();
						activity.updatePlayPauseButtons(true);
						activity.stopProgressTimer();
						break;
					// Only Paused starts the progress timer; Preparing, Stopped and Playing stop
					// it, which also makes the time text visible again.
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startProgressTimer();
						break;
					default:
						break;
				}
				// Every state change redraws the list rows; the adapter is cast to BaseAdapter.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing position reads as 0; the same value drives the seek bar and,
					// through TimeFormat, the time text. Without a seek bar only the text changes.
					int actualPosition = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(actualPosition);
					activity.setTimeText(TimeFormat.format(actualPosition));
				} else {
					int actualPosition = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormat.format(actualPosition));
				}
			} else if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. Non-empty text is replaced by a blank
				// while the service is stopped and the title is not the no-track string, so a
				// stopped player keeps an empty title.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					text = "";
				}
				activity.setTrackTitle(text);
			} else if ("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update for a track change
			} else if ("com.mivorio.dev137436.app223365.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
