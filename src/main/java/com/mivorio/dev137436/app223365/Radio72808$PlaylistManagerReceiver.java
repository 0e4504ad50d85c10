/*
 * Reacts to broadcasts from Radio72808_PlaylistManager about loading, expanding, saving and
 * errors. On a load or expand result it takes the playlist that the manager holds through
 * getCurrentPlaylist, sets repeat mode OFF and the screen's playlist mode on it, gives it to the
 * audio service and refreshes the list. A failed load calls expandPlaylist, whose result comes
 * back later as PLAYLIST_EXPANDED or ERROR. The expanded branch and the ERROR_EXPANDING status
 * both end the refresh spinner. It writes the activity's playlist field directly.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Listens for playlist load and save events and expands the default 
 * playlist when the load failed.
 */
public class Radio72808$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio72808 activity;

	public Radio72808$PlaylistManagerReceiver(Radio72808 activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it asks whether the service had no
			// playlist or was holding the old one. Only then is the service switched to the new
			// list and prepared again below.
			final boolean updateService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// A loaded list is set to repeat mode OFF. Its playlist mode comes from
			// getPlaylistMode, which still reads the old playlist or the service at this point.
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			final Playlist newPlaylist = Radio72808_PlaylistManager.getCurrentPlaylist();
			
			// A null playlist from the manager skips every update in this branch.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				
				// The loaded list is written back to its file at once. The expanded branch does
				// not save, because expandPlaylist already sends SAVE_AFTER_EXPANDING with its
				// request.
				activity.savePlaylist();
				
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				
				activity.updatePlaybackUi();
				
				// If this screen's list is the one paused in the service, the indicator starts
				// blinking, as the Paused state broadcast would do.
				if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
					if (activity.indicator != null)
						activity.indicator.start();
				}
			}
		}
		else if ("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to building the list from the resource arrays through the
			// manager.
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			final boolean updateService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			final Playlist newPlaylist = Radio72808_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
			}
			// The spinner is hidden even when no playlist came back.
			activity.hideRefreshProgress();
		}
		else if ("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.mivorio.dev137436.app223365.Radio72808.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an effect: it
				// ends the refresh spinner and says the list could not be refreshed.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				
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
