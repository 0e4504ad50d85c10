/*
 * Applies playlist manager results to the Radio72813 activity. On PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED it adopts the manager's static current playlist, forces repeat OFF while
 * keeping the screen's playlist mode, syncs it with the audio service and refreshes the list. The
 * loaded case also saves the playlist and restarts the ticker when playback is paused.
 * PLAYLIST_NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING hides the refresh
 * spinner and shows a toast.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio72813$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio72813 radio;
	
	public Radio72813$PlaylistManagerReceiver(Radio72813 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before radio.playlist is replaced, so it compares the service against the
			// old playlist; a service with no playlist counts as current.
			boolean isCurrent = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			// Also read before the replacement, so the old playlist's mode, or else the service's,
			// or else SEQUENTIAL, carries over to the new object.
			PlaylistMode mode = radio.currentPlaylistMode();
			Playlist currentPlaylist = Radio72813_PlaylistManager.getCurrentPlaylist();
			// When the manager holds no playlist, this broadcast changes nothing.
			if (currentPlaylist != null)
			{
				radio.playlist = currentPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(mode);
				// syncPlaylist copies the service's current index and playback state into the new
				// object before the list shows it.
				Radio72813.syncPlaylist(radio, radio.playlist);
				radio.updateListAdapter(radio.getListView());
				// savePlaylist stores this object as the manager's current playlist and asks the
				// manager to write it to the JSON file.
				radio.savePlaylist();
				
				// Hand the new playlist to the service if it was using this one
				if (isCurrent)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.prepare();
				}
				
				radio.updateProgress();
				if (radio.audioService != null &&
						radio.isPlayingFromPlaylist() &&
						radio.audioService.getState() == PlaybackState.Paused)
				{
					// Mirrors the Paused handling of the audio receiver, since updateProgress does
					// not start the ticker.
					if (radio.progressTicker != null) radio.progressTicker.start();
				}
			}
		}
		else if ("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// If playlist was not found, auto-expand it
			radio.expandPlaylist();
		}
		else if ("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean isCurrent = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = radio.currentPlaylistMode();
			Playlist currentPlaylist = Radio72813_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				radio.playlist = currentPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(mode);

				Radio72813.syncPlaylist(radio, radio.playlist);

				radio.updateListAdapter(radio.getListView());
				
				// Hand the new playlist to the service if it was using this one
				if (isCurrent)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.prepare();
				}
			}
			// Hidden even when no playlist arrived, so the spinner started by expandPlaylist ends
			// on this broadcast either way.
			radio.hideRefreshProgress();
		}
		else if ("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing needs to be done
		}
		else if ("com.mivorio.dev137436.app223365.Radio72813.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusStr = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");
			if (statusStr != null)
			{
				// valueOf throws IllegalArgumentException for an unknown status name; a missing
				// STATUS extra is skipped above. Only ERROR_EXPANDING gets a reaction.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
				switch (status)
				{
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					Toast.makeText(radio, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		}
	}
}
