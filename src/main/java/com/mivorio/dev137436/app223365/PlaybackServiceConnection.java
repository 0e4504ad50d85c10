package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to AudioService and reconciles the two playlists once connected.
 */
final class PlaybackServiceConnection implements ServiceConnection {
    final Radio72810 radio;

    PlaybackServiceConnection(final Radio72810 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // This cast only works if the binder is a ServiceBinder; any other binder throws
        // ClassCastException.
        radio.audioService = ((ServiceBinder<AudioService>) service).getService();
        radio.serviceBound = true;
        radio.updateControls();

        // The time blinks when the service is paused on this playlist.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            radio.startProgressTimer();
        }

        if (radio.playlist != null && radio.audioService != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            // An empty service playlist counts as missing, so ours is handed over and persisted.
            if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                // Pass the service our playlist, if it doesn't have one
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.prepare();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            } else if (radio.playlist.isSamePlaylist(servicePlaylist)) {
                // Otherwise switch our playlist to the service's copy of it
                radio.playlist = servicePlaylist;
                radio.audioService.prepare();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
                // The service's copy wins, and the list adapter is pointed at it so the rows
                // match.
                final PlaylistAdapter currentAdapter = (PlaylistAdapter) radio.getListAdapter();
                if (currentAdapter != null) {
                    currentAdapter.setPlaylist(servicePlaylist);
                }
            }
            
            // Selection and scroll are restored after the playlist is settled, so they apply to
            // the final list.
            if (radio.playOnLoad) {
                radio.refreshList(radio.getListView());
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
