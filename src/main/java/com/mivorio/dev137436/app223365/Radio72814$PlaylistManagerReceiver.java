/*
 * Reacts to the playlist manager service's broadcasts on behalf of the activity given to the
 * constructor. A loaded or expanded playlist is taken from the manager's static current playlist,
 * given the activity's repeat and playlist modes, merged with the audio service's position and
 * shown in the list. When the service has no playlist or holds the same one, that playlist is also
 * handed to the service. A load that finds nothing starts an expansion, and an expansion error
 * removes the refresh progress and shows a toast.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio72814$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio72814 activity;

    public Radio72814$PlaylistManagerReceiver(Radio72814 radio) {
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if ("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
            // syncPlayer is computed before activity.playlist is replaced, so it compares the
            // service with the playlist the screen showed until now.
            boolean syncPlayer = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode mode = Radio72814.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist loadedPlaylist = Radio72814_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                // synchronizePlaylist relies on activity.playlist already being the new playlist,
                // so this assignment must come first.
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.synchronizePlaylist (activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // Only a loaded playlist is saved from here; the expanded branch does not save,
                // because expandPlaylist sends the manager a save-after-expanding flag.
                activity.savePlaylist();
                if (syncPlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
                activity.refreshPlaybackUi();
                // A paused service on this playlist gets its progress timer restarted, as the
                // Paused state broadcast would do.
                if (activity.audioService != null && activity.isPlayingOurPlaylist()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.startProgressTimer();
                }
            }
        } else if ("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)){
            // No saved playlist was available, so the track resource arrays are expanded instead.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)){
            boolean syncPlayer = activity.audioService != null && (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode mode = Radio72814.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = Radio72814_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.synchronizePlaylist (activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if (syncPlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }
            // Runs even when the manager holds no playlist, so the refresh progress is removed
            // after every expansion broadcast.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)){
        } else if ("com.mivorio.dev137436.app223365.Radio72814.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
            String status = intent.getStringExtra ("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws if STATUS names no PlaylistStatus constant; of the known
                // statuses, only ERROR_EXPANDING is acted on.
                switch (PlaylistStatus.valueOf(status)) {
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
