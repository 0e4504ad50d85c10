/*
 * Turns audio service broadcasts into updates of the Radio72813 screen. Playback state drives the
 * play and pause buttons, time text, seek bar, title and progress ticker. Position updates move
 * the seek bar and time text, and now-playing text and error messages become the track title. The
 * activity creates this receiver in onStart with itself as the target and unregisters it in
 * onStop. Every broadcast is ignored unless the activity's playlist is the one the service is
 * playing.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio72813$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio72813 radio;
	
	public Radio72813$AudioServiceReceiver(Radio72813 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
			// isPlayingFromPlaylist is false when the service reference is null, the activity has
			// no playlist, or the service plays another playlist, so those broadcasts leave this
			// screen untouched.
			if (radio.isPlayingFromPlaylist())
			{
				if ("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED".equals(action))
				{
					String playerStateCode = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.STATE");
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant and NullPointerException when the STATE extra is
					// absent.
					PlaybackState state = PlaybackState.valueOf(playerStateCode);
					switch (state)
					{
					case Preparing:
						if (radio.audioService != null)
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						
						radio.updatePlayPauseButtons(true);
						
						// Stops the progress ticker that the Paused branch starts and makes the
						// time view visible; it does nothing while the time view has not been
						// looked up yet.
						Radio72813.showTimeCurrent(radio);
						
						if (radio.seekBar != null) radio.seekBar.setProgress(0);
						radio.setTimeText("0:00");
						break;
					case Stopped:
						radio.resetSeekBar();
						
						radio.updatePlayPauseButtons(false);
						
						Radio72813.showTimeCurrent(radio);
						
						// A title showing the no_track placeholder is kept; any other title is
						// cleared when playback stops.
						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
							radio.setTrackTitle("");
						break;
					case Playing: 
						radio.updateProgress();
						
						radio.updatePlayPauseButtons(true);
						
						Radio72813.showTimeCurrent(radio);
						
						break;
					case Paused:
						radio.updatePlayPauseButtons(false);
						
						// Paused is the only state that starts the ticker; the other handled
						// states stop it through showTimeCurrent.
						if (radio.progressTicker != null) radio.progressTicker.start();
						
						break;
					default:
						break;
					}
						
					// Runs after every state, including ones the switch ignores, so list rows
					// redraw with the new state; the adapter must be a BaseAdapter for this cast.
					BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED".equals(action))
				{
					if (radio.seekBar != null)
					{
						// A missing SEEK_POSITION extra reads as 0, which resets the seek bar to
						// its start.
						int pos = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
						radio.seekBar.setProgress(pos);
						radio.setTimeText(TimeFormat.format(pos));
					}
					else
					{
				    	int pos = intent.getIntExtra("com.mivorio.dev137436.app223365.extra.SEEK_POSITION", 0);
				    	
						radio.setTimeText(TimeFormat.format(pos));
					}
					
				}
				else if ("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
					  // Null or empty text shows the no_track placeholder instead.
					  nowPlayingText = radio.getString(R.string.no_track);
					}
					else
					{
					  // While the service is Stopped, non-empty text is blanked unless the title
					  // already shows the placeholder, matching the Stopped branch above.
					  if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped)
					  {
									if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
									{
										nowPlayingText = "";
									}
					  }
					}
				    
				  radio.setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED".equals(action))
				{
				    // Nothing to do yet
				}
				else if ("com.mivorio.dev137436.app223365.broadcast.ERROR".equals(action))
				{
					String msg = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
					// A broadcast without ERROR_MESSAGE leaves the title as it was.
					if (msg != null) radio.setTrackTitle(msg);
				}
			}
	}
}
