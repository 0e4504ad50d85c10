/*
 * Applies playlist manager results to the Radio13116 screen. After a load or an expansion it takes
 * the playlist from the manager's static current-playlist slot, resets repeat to OFF and applies
 * the activity's playlist mode. It then hands the playlist to the audio service through
 * syncServicePlaylist() and redraws the list. A failed load starts an expansion instead, and both
 * an expansion result and an expansion error hide the refresh spinner. The activity registers an
 * instance in onStart() and unregisters it in onStop().
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// Handles broadcasts from the playlist manager.
public class Radio13116$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio13116 activity;

    public Radio13116$PlaylistManagerReceiver(Radio13116 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent svcIntent) {
        boolean silentMode = false;
        String action = svcIntent.getAction();
        if ("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True if the service has no playlist or is using the current one.
            silentMode = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = RepeatMode.OFF;
            // This is read before activity.playlist is replaced, so the old playlist's mode
            // carries over to the loaded one. If there is no old playlist, the service's mode is
            // used, or else SEQUENTIAL.
            PlaylistMode playlistMode = activity.getPlaybackMode();
            Playlist cache = Radio13116_PlaylistManager.getCurrentPlaylist();
            // An empty slot leaves the old playlist and the list untouched.
            if (cache != null) {
                activity.playlist = cache;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                // Only the load path saves straight away. savePlaylist() also puts this playlist
                // back into the manager's slot.
                activity.savePlaylist();
                // silentMode was computed against the previous playlist and can only be true when
                // audioService is non-null. In that case the service gets the new playlist here.
                if (silentMode) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }

                activity.refreshNowPlayingUi();
                // A paused service on this playlist restarts progressTimer, as a Paused state
                // broadcast would, because refreshNowPlayingUi() leaves the timer alone.
                if (activity.audioService != null && activity.isServicePlayingPlaylist()) {
                    if (activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.progressTimer != null) {
                            activity.progressTimer.start();
                        }
                    }
                }
            }
        }
        else if ("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to a full expansion through the manager.
            activity.expandPlaylist();
        }
        else if ("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // True if the service has no playlist or is using the current one.
            silentMode = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaybackMode();
            Playlist cache = Radio13116_PlaylistManager.getCurrentPlaylist();
            if (cache != null) {
                activity.playlist = cache;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                if (silentMode) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }
            // The spinner is hidden even when the slot was empty.
            activity.hideRefreshSpinner();
        }
        else if ("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("com.mivorio.dev137436.app223365.Radio13116.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = svcIntent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                // valueOf() throws for names that are not PlaylistStatus constants. Only
                // ERROR_EXPANDING changes the UI: the spinner ends and a toast tells of it.
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshSpinner();
                    Toast.makeText(activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
