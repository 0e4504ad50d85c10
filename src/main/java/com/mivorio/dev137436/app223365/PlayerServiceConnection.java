/*
 * Links a Radio72817 activity to the player service and reconciles their playlists. On connect it
 * stores the service, refreshes the now-playing UI and starts seekUpdater when paused on this
 * playlist. It then either adopts the service's copy of the same playlist or hands the activity's
 * playlist to an empty service; both paths call prepare and turn repeat off. Disconnect only
 * clears the connected flag.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {

    final Radio72817 radio;

    PlayerServiceConnection(Radio72817 _radio) {
        radio = _radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder holding an AudioService, or these casts throw
        // ClassCastException.
        radio.audioService = (com.mivorio.dev137436.app223365.AudioService)((com.mivorio.dev137436.app223365.ServiceBinder)ibinder).getService();
        radio.serviceConnected = true;
        radio.updateNowPlayingUi();
        // The time blinks when the player is paused on this activity's playlist.
        if (radio.audioService != null && radio.isPlayingCurrentPlaylist() && radio.audioService.getState() == com.mivorio.dev137436.app223365.PlaybackState.Paused)
            if (radio.seekUpdater != null) radio.seekUpdater.start();
        if (radio.playlist != null && radio.audioService != null) {
            Playlist remotePlaylist = radio.audioService.getPlaylist();
            // Example: if the service holds 10 items of a different playlist, neither branch runs,
            // so it is neither prepared nor given this playlist.
            if (remotePlaylist != null && remotePlaylist.getCount() != 0) {
                if (radio.playlist.isSamePlaylist(remotePlaylist)) {
                    // The activity switches to the service's instance, so both share one playlist
                    // object and the adapter shows it.
                    radio.playlist = remotePlaylist;
                    radio.audioService.prepare();
                    radio.audioService.setRepeatMode(RepeatMode.OFF);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)radio.getListAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(remotePlaylist);
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.prepare();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            }
            // The adapter refresh for playOnLoad runs after reconciling, even when the service
            // kept a different playlist.
            if (radio.playOnLoad) {
                radio.updateListAdapter(radio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        radio.serviceConnected = false;
    }
}
