/*
 * Applies the playlist manager service's results to the Radio72807 activity. A loaded or expanded
 * playlist is read from the manager's static current playlist, given repeat OFF and the activity's
 * shuffle mode, synced with the audio service and bound to the list; a loaded one is also saved
 * back, and an expansion result hides the refresh spinner. A not-loaded result starts an expansion
 * instead, and an ERROR_EXPANDING status hides the spinner with a toast. The service is handed the
 * new playlist here only when it is connected and holds either no playlist or the same one.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio72807$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio72807 radio;

    public Radio72807$PlaylistManagerReceiver(Radio72807 parent) {
        radio = parent;
    }

    /**
     * Handles the broadcast intents sent from the playlist manager service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared below when the service must keep what it holds.
        boolean updateService = true;
        String action = intent.getAction();
        if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // && binds tighter than ||, so this reads: no service, or a service holding a
            // different playlist. In either case the service is not switched to the loaded list.
            if (radio.audioService == null || radio.audioService.getPlaylist() != null
                    && !radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)) {
                updateService = false;
            }
            // getPlaylistMode reads the activity's playlist before it is replaced below, so the
            // old shuffle choice carries over to the loaded list.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode mode = radio.getPlaylistMode();
            Playlist playlist = Radio72807_PlaylistManager.getCurrentPlaylist();
            // With no playlist in the manager's slot nothing below runs and the activity keeps its
            // current list.
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(mode);
                // Copies the service's current index and state onto the new list before it is
                // bound, so the list starts at the track the service is on.
                radio.syncPlaylist(radio.playlist);
                radio.bindListAdapter(radio.getListView());
                // The expand branch does not save here; expandPlaylist already asks the manager to
                // save after expanding.
                radio.savePlaylist();
                if (updateService) {
                    // updateService can only still be true with a connected service, so
                    // audioService is not null here.
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.prepare();
                }
                radio.updateNowPlaying();
                // A paused track of this playlist gets its progress timer back, as a Paused state
                // broadcast would give it.
                if (radio.audioService != null && radio.isPlayingPlaylist()
                        && radio.audioService.getState() == PlaybackState.Paused) {
                    radio.startProgressTimer();
                }
            }
        } else if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // With no saved playlist to load, the track list is expanded from the resource arrays
            // instead.
            radio.expandPlaylist();
        } else if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        } else if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            if (radio.audioService == null || radio.audioService.getPlaylist() != null
                    && !radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)) {
                updateService = false;
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode mode = radio.getPlaylistMode();
            Playlist playlist = Radio72807_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(mode);
                radio.syncPlaylist(radio.playlist);
                radio.bindListAdapter(radio.getListView());
                if (updateService) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.prepare();
                }
            }
            // Runs even when the manager slot was empty, so the spinner is cleared after every
            // expansion result.
            radio.hideRefreshProgress();
        } else if ("com.mivorio.dev137436.app223365.Radio72807.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusValue = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");
            // A broadcast without a status is ignored.
            if (statusValue != null) {
                // valueOf throws for an unknown status. Only ERROR_EXPANDING acts: it hides the spinner and says so.
                PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                switch (status) {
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
