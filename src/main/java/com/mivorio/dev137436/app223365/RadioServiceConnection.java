package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection implements ServiceConnection {

    final Radio72816 radio;

    RadioServiceConnection(Radio72816 _radio) {
        radio = _radio;
    }

    /**
     * Binds the activity to the player service and reconciles playlists. A non-empty service copy
     * of the activity's playlist wins over it.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder wrapping an AudioService, or the cast throws.
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updateNowPlayingUi();
        // The time blinks when the player is paused on this activity's playlist.
        if (radio.audioService != null && radio.isPlaylistActive() && radio.audioService.getState() == PlaybackState.Paused)
            if (radio.positionTicker != null) radio.positionTicker.start();
        if (radio.playlist != null && radio.audioService != null) {
            Playlist playlist = radio.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's. Otherwise a
            // copy of this playlist is adopted and handed to the adapter.
            if (playlist != null && playlist.getCount() != 0) {
                if (radio.playlist.isSamePlaylist(playlist)) {
                    radio.playlist = playlist;
                    radio.audioService.prepare();
                    radio.audioService.setRepeatMode(RepeatMode.OFF);
                    PlaylistAdapter playlistadapter2 = (PlaylistAdapter)radio.getListAdapter();
                    if (playlistadapter2 != null)
                        playlistadapter2.setPlaylist(playlist);
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.prepare();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            }

            if (radio.playOnLoad) {
                radio.updateListAdapter(radio.getListView());
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        // Only the flag is cleared; audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
