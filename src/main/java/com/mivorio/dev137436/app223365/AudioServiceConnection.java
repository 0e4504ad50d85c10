package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
implements ServiceConnection
{
    final Radio72809 radio;

    AudioServiceConnection(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a LocalBinder; any other binder fails the cast.
        radio.audioService = (AudioService)((LocalBinder)ibinder).getService();
        radio.serviceConnected = true;
        Radio72809.access$3700();
        radio.updateNowPlaying();
        // A paused service still playing our playlist triggers access$6300.
        if (radio.audioService != null && radio.isPlayingFromPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
            Radio72809.access$6300(radio);
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // A service playlist that is non-empty but from another source is left alone, and ours
            // is not pushed.
            if (playlist != null && playlist.size() != 0)
            {
                // adopt the service's playlist when it comes from the same source
                if (radio.playlist.hasSameSource(playlist))
                {
                    radio.playlist = playlist;
                    radio.audioService.prepare();
                    radio.audioService.setClientTag(Radio72809.access$4400());
                    Radio72809.access$4400();
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                // An empty or missing service playlist is replaced by ours and prepared.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.prepare();
                radio.audioService.setClientTag(Radio72809.access$4400());
            }
            Radio72809.access$4400();
            // Resuming runs only when a playlist exists and the service is non-null.
            if (radio.resumeOnConnect)
            {
                Radio72809.access$6900(radio);
                Radio72809.access$7000(radio);
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceConnected = false;
    }
}
