package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Radio13116 to the playback service. On connect it reconciles the activity's playlist with
 * the service's so both refer to one list.
 */
final class PlaybackConnection implements ServiceConnection {

    final Radio13116 radio;

    PlaybackConnection(Radio13116 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The cast assumes the binder is a ServiceBinder that returns an AudioService. Any other
        // binder throws ClassCastException here.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;

        radio.refreshNowPlayingUi();

        // Handle a service that is currently paused
        if (radio.audioService != null && radio.isServicePlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
            if (radio.progressTimer != null) radio.progressTimer.start();
        }

        // Set up the playlist based on the service status
        if (radio.playlist != null && radio.audioService != null) {
            final Playlist servicePlaylist = radio.audioService.getPlaylist();
            // A null or empty service playlist counts as nothing loaded, so ours is pushed into
            // the service instead.
            if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                // The service has a copy of our playlist loaded - use that one
                final boolean samePlaylist = radio.playlist.isSamePlaylist(servicePlaylist);
                if (samePlaylist) {
                    // When the service holds a copy of this playlist, its copy wins, and the
                    // adapter is switched to it so the list matches playback.
                    radio.playlist = servicePlaylist;

                    radio.audioService.prepare();
                    radio.audioService.setRepeatMode(RepeatMode.OFF);

                    // Change the list data
                    PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // Copy our playlist into the service
                radio.audioService.setPlaylist(radio.playlist);

                radio.audioService.prepare();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            }

            if (radio.playOnLoad) {
                radio.loadSavedScrollPosition(radio.getListView());
                radio.refreshOrResumePlayback();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Only the bound flag is cleared here; audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
