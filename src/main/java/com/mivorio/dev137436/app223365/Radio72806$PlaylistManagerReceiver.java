/*
 * Receives the playlist manager's results for the radio screen and installs the resulting playlist
 * in the activity. After a load or an expand, it copies the manager's static current playlist into
 * the activity with repeat off and the activity's mode. It then syncs the playlist with the
 * service, refreshes the list and, when the service had no playlist or the same one, hands it over
 * and prepares it. A failed load starts an expansion, and an expansion error hides the refresh
 * spinner and shows a toast.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio72806$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio72806 activity;

    public Radio72806$PlaylistManagerReceiver(Radio72806 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean useNewPlaylist = false;

            // useNewPlaylist can be true only when audioService was non-null here, so the later
            // setPlaylist call always has a service.
            if (activity.audioService != null) {
                useNewPlaylist = activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
            }

            // Repeat mode is always forced to OFF on the incoming playlist, whatever it was saved
            // with.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode mode = activity.getPlaylistMode();
            Playlist tempPlaylist = Radio72806_PlaylistManager.getCurrentPlaylist();

            if (tempPlaylist != null) {
                activity.playlist = tempPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);

                // syncServicePlaylist runs before the list refresh so the service's current track
                // and state are carried into the new playlist first.
                activity.syncServicePlaylist(activity.playlist);

                activity.updateList(activity.getListView());

                // Only a loaded playlist is saved back. An expanded one is saved by the manager
                // itself, because expandPlaylist requests save-after-expanding.
                activity.savePlaylist();

                // The service is prepared with the new playlist only if it was idle or already on
                // this playlist.
                if (useNewPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }

                // Update playback UI.
                this.activity.updatePlaybackUi();

                // Fix the buttons if they need it.
                if (this.activity.audioService != null) {
                    // When the service is paused on this playlist, updateScheduler is restarted,
                    // matching the Paused case in the audio receiver.
                    if (this.activity.isPlayingPlaylist()) {
                        if (this.activity.audioService.getState() ==
                                PlaybackState.Paused) {
                            if (activity.updateScheduler != null) {
                                activity.updateScheduler.start();
                            }
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action)) {
            // Playlist failed to load: (re)create it.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The expanded case mirrors the loaded case, but it does not save and it does not
            // touch the buttons.
            boolean useNewPlaylist = false;

            if (activity.audioService != null) {
                useNewPlaylist = activity.audioService.getPlaylist() == null ||
                        activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
            }

            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode mode = activity.getPlaylistMode();
            Playlist tempPlaylist = Radio72806_PlaylistManager.getCurrentPlaylist();

            if (tempPlaylist != null) {
                activity.playlist = tempPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);

                activity.syncServicePlaylist(activity.playlist);

                activity.updateList(activity.getListView());

                if (useNewPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }

            // The spinner is hidden even when the manager had no current playlist.
            this.activity.hideRefreshProgress();
        } else if (!"com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev137436.app223365.Radio72806.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PLAYLIST_SAVED is listened for but only ERROR gets here. Of the status values, only
            // ERROR_EXPANDING is acted on, and a missing status is ignored.
            String stringObject =
                    intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");

            if (stringObject != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringObject);

                switch (playlistStatus) {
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
