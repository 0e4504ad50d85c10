/*
 * Handles the playlist manager service's results for the activity. A loaded or expanded playlist
 * replaces the activity's playlist, gets repeat off and the current playlist mode, is synced to
 * the audio service and is shown in the list. A failed load starts an expansion. An expansion
 * error ends the refresh spinner and shows a toast. The new playlist is read from
 * Radio72817_PlaylistManager's static current playlist, which expandPlaylist and savePlaylist also
 * set.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio72817$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio72817 activity;

    public Radio72817$PlaylistManagerReceiver(Radio72817 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // playnew is worked out before activity.playlist is replaced, so it compares the
            // service's playlist with the old one. It is true when the service holds no playlist
            // or the same one, and false while the service is unbound. That keeps the audioService
            // calls below from running on null.
            boolean playnew =
                    ((activity.audioService != null) &&
                            (((activity.audioService.getPlaylist() != null) &&
                                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) ||
                                    (activity.audioService.getPlaylist() == null)));
            // Repeat is forced off on every load, whatever mode was chosen before.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playMode = activity.getPlaylistMode();
            // A null result leaves the activity's playlist, the list and the service unchanged.
            Playlist loaded = Radio72817_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
                activity.playlist = loaded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // A loaded playlist is written back through the manager. The expanded branch skips
                // this because expandPlaylist already asks for SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (playnew) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
                activity.updateNowPlayingUi();
                // A paused service restarts seekUpdater, as the Paused case in the audio receiver
                // does.
                if ((activity.audioService != null) &&
                        activity.isPlayingCurrentPlaylist() &&
                        (activity.audioService.getState() == PlaybackState.Paused)) {
                    if (activity.seekUpdater != null)
                        activity.seekUpdater.start();
                }
            }
        } else if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be loaded, the list is rebuilt from the track resources
            // instead.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same check as for a load, made before the expanded playlist replaces the old one.
            boolean playnew = ((activity.audioService != null) &&
                    (((activity.audioService.getPlaylist() != null) &&
                            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) ||
                            (activity.audioService.getPlaylist() == null)));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playMode = activity.getPlaylistMode();
            Playlist expanded = Radio72817_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
                activity.playlist = expanded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if (playnew) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }
            // The spinner that expandPlaylist started is hidden even when no expanded playlist
            // came back.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.mivorio.dev137436.app223365.Radio72817.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusMessage = intent.getStringExtra(
                    "com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");
            if (statusMessage != null) {
                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes the
                // UI: the spinner ends and a toast tells of it.
                PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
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
