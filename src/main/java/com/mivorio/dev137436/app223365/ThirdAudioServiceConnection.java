/*
 * Binds Radio72815 to the audio service. On connect it stores the service, refreshes now-playing
 * and reconciles the playlists. If the service holds a non-empty playlist that is the same as the
 * activity's, the activity and its adapter adopt the service's copy. If the service's playlist is
 * null or empty, it is given the activity's playlist. In both cases the service is prepared with
 * repeat off. Disconnect only clears connected.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ThirdAudioServiceConnection implements ServiceConnection {
    final Radio72815 radio;

    ThirdAudioServiceConnection(Radio72815 r) {
        this.radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be the in-process ServiceBinder, or this cast throws.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.connected = true;
        radio.refreshNowPlaying();
        // The time blinks when the service is paused on this activity's playlist.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            radio.startProgressBlink();
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                // A different non-empty playlist in the service is left untouched and the service
                // is not prepared, so what it is playing is not replaced.
                if (radio.playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking the service's instance makes the activity, the adapter and the
                    // service refer to one playlist object.
                    radio.playlist = servicePlaylist;
                    radio.audioService.prepare();
                    radio.audioService.setRepeatMode(RepeatMode.OFF);
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.prepare();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            }
            // With playOnLoad set, the list view is updated once the playlist has been settled.
            if (radio.playOnLoad) {
                radio.updateListView(radio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.connected = false;
    }
}
