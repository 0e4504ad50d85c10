/*
 * Handles binding of Radio72807 to the audio service. On connect it stores the service and
 * refreshes the now playing display, then starts the progress timer if this playlist is paused. It
 * then syncs playlists: an empty service gets this screen's playlist, and a matching service
 * playlist replaces the screen's copy. Repeat is set to OFF in both cases, and a deferred list
 * binding runs when playOnLoad is set. Disconnect only clears serviceBound.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionB
    implements ServiceConnection
{
    final Radio72807 radio;

    ServiceConnectionB(Radio72807 radio1)
    {
        radio = radio1;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updateNowPlaying();
        // Only a paused state starts the timer here.
        if(radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
            radio.startProgressTimer();
        if(radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // A different, non-empty playlist in the service is left alone, and neither branch
            // runs.
            if(playlist == null || playlist.getCount() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.prepare();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            } else
            if(radio.playlist.isSamePlaylist(playlist))
            {
                // The service's copy of this playlist wins. The adapter is then
                // pointed at it so the list shows the same items.
                radio.playlist = playlist;
                radio.audioService.prepare();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
                PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            // Work held back by playOnLoad is carried out only after the service is bound.
            if(radio.playOnLoad)
                radio.bindListAdapter(radio.getListView());
        }
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }
}
