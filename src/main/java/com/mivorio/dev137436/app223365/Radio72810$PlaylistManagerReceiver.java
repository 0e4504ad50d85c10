/*
 * Reacts to what Radio72810_PlaylistManager broadcasts after the activity asks it to load, expand
 * or save the playlist. A loaded or expanded playlist is taken from the manager's static current
 * playlist, set to repeat OFF and the activity's playlist mode, handed to the service and bound to
 * the list; a loaded one is also saved again and the controls are refreshed. A failed load falls
 * through to an expand request. An expand result or an ERROR_EXPANDING status hides the refresh
 * spinner, and PLAYLIST_SAVED needs no handling.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio72810$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio72810 activity;

	public Radio72810$PlaylistManagerReceiver(Radio72810 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean appliedToService = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// Decided before activity.playlist is replaced: the service is marked to take the
				// new playlist only if it has none or is playing the activity's old one, so a
				// different playlist the service is playing is left in place.
				boolean needApply = servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist);
				if (needApply) {
					appliedToService = true;
				}
			}

			// Repeat is forced to OFF on every load; the playlist mode carries over through
			// getPlaylistMode, which at this point still reads the previous playlist.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// When the manager holds no playlist nothing on the screen changes.
			Playlist loadedPlaylist = Radio72810_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.applyPlaylistToService(activity.playlist);
				// refreshList also restores the saved scroll position and may start track 0 if
				// playOnLoad is set.
				activity.refreshList(activity.getListView());
				// Save the loaded playlist
				activity.savePlaylist();
				// Hand the loaded playlist to the service
				if (appliedToService) {
					// prepare follows setPlaylist here just as it does everywhere the activity
					// hands the service a playlist.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				activity.updateControls();

				// If the playlist is paused, start the progress timer
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
					activity.startProgressTimer();
				}
			}
		} else if ("com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so the activity builds one by expansion; its
			// outcome arrives later as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean appliedToService = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				boolean needApply = servicePlaylist == null || servicePlaylist.isSamePlaylist(activity.playlist);
				if (needApply) {
					appliedToService = true;
				}
			}

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist loadedPlaylist = Radio72810_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.applyPlaylistToService(activity.playlist);
				activity.refreshList(activity.getListView());
				// Hand the expanded playlist to the service
				if (appliedToService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
			}

			// Runs even when the manager returned no playlist, so the spinner does not stay up
			// after an expand broadcast.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev137436.app223365.Radio72810.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws on a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING is acted on and other statuses are ignored.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						Toast.makeText(activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
			}
		}
	}
}
