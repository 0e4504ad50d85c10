/*
 * Connects the Radio72809 screen to the bound audio service and reconciles their playlists. On
 * connect it stores the service, marks it bound, refreshes the now-playing display and may start
 * the blink indicator. If the service already holds a non-empty playlist from the same source, the
 * screen adopts it. If the service holds nothing, the screen's playlist is pushed to the service.
 * On disconnect, only the bound flag is cleared.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
implements ServiceConnection
{
    /**
     * The screen whose audioService, serviceBound, playlist and list adapter this connection
     * updates.
     */
    final Radio72809 radio;

    AudioServiceConnection(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder; any other binder fails the cast.
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        // The bound flag is set before updateNowPlaying so that the refresh sees a bound service.
        radio.serviceBound = true;
        radio.updateNowPlaying();
        // A paused service still playing our playlist makes the time blink.
        if (radio.audioService != null && radio.isPlayingFromPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
            radio.indicator.start();
        // Reconciling is skipped when the screen has no playlist or the service reference is null.
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // When the service has a non-empty playlist from a different source, neither branch
            // runs, and the screen and the service keep their own playlists.
            if (playlist != null && playlist.getCount() != 0)
            {
                // adopt the service's playlist when it comes from the same source
                if (radio.playlist.isSamePlaylist(playlist))
                {
                    // After adoption, the screen and its adapter share the service's playlist
                    // object, so both see the service's changes.
                    radio.playlist = playlist;
                    radio.audioService.prepare();
                    radio.audioService.setRepeatMode(RepeatMode.OFF);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                // A null or empty service playlist is replaced by the screen's own, then prepared
                // with repeat off, as in the adoption branch.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.prepare();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            }
            // The list is refreshed only when playOnLoad is set, in both reconcile branches.
            if (radio.playOnLoad)
                radio.updateListAdapter(radio.getListView());
        }
    }

    /**
     * The audioService reference is kept; code that uses it must check serviceBound, not just
     * null.
     */
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }
}
