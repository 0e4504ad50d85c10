/*
 * Connects Radio72814 to the bound AudioService and reconciles the two playlists. On connection it
 * stores the service, sets the bound flag and refreshes the playback UI. It starts the progress
 * timer if the service is paused on this activity's playlist, and then compares playlists.
 * Whenever the playlist is pushed or adopted, the repeat mode comes from
 * Radio72814.getRepeatMode(). Disconnection only clears the flag and leaves the service reference
 * set.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondAudioServiceConnection implements ServiceConnection {
    final Radio72814 radio;

    SecondAudioServiceConnection(Radio72814 r) {
        this.radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be the in-process ServiceBinder, or this cast throws.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        radio.refreshPlaybackUi();
        // The time blinks when the service is paused on this activity's playlist.
        if (radio.audioService != null && radio.isPlayingOurPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            radio.startProgressTimer();
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            // A service playlist that is non-empty but does not match is left untouched, and
            // neither prepare nor the repeat mode is applied.
            if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                if (radio.playlist.isSamePlaylist(servicePlaylist)) {
                    // The activity takes the service's instance, so the activity and the adapter
                    // read the object the service plays from.
                    radio.playlist = servicePlaylist;
                    radio.audioService.prepare();
                    radio.audioService.setRepeatMode(Radio72814.getRepeatMode());
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // A missing or empty service playlist is replaced by the activity's playlist and
                // then prepared.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.prepare();
                radio.audioService.setRepeatMode(Radio72814.getRepeatMode());
            }
            // The list is refreshed only when playOnLoad is set.
            if (radio.playOnLoad) {
                radio.updateListAdapter(radio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
