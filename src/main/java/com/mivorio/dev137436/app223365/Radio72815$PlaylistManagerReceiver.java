/*
 * Reacts to the playlist manager service's broadcasts for the radio screen. A loaded or expanded
 * playlist replaces the screen's playlist. A failed load falls back to expanding the bundled track
 * list. An expansion error hides the refresh spinner and shows a toast. The new playlist is read
 * from Radio72815_PlaylistManager's static holder, not from the intent, so the broadcast only
 * signals that the holder is ready. The audio service gets the new list directly only when it is
 * bound and either has no list or holds the same playlist.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio72815$PlaylistManagerReceiver extends BroadcastReceiver
{

    final Radio72815 activity;

    public Radio72815$PlaylistManagerReceiver(Radio72815 radio72815)
    {
        activity = radio72815;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean updateService = true;
        String action = intent.getAction();
        if ("com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // only hand the new playlist to the service if it is idle or playing this list
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                updateService = false;
            // Repeat is reset to OFF on every load. The shuffle mode is read before the swap, so
            // getPlaylistMode still sees the old playlist.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // A null result leaves the old playlist, list and service as they were.
            Playlist loaded = Radio72815_PlaylistManager.getPlaylist();
            if (loaded != null)
            {
                activity.playlist = loaded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // syncServicePlaylist carries the service's current track and playback state onto
                // the new list when both are the same playlist.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                // Only the load path saves here; the expand path relies on SAVE_AFTER_EXPANDING,
                // which expandPlaylist puts on its intent.
                activity.savePlaylist();
                // audioService is non-null here, because updateService is false whenever the
                // service is missing.
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
                activity.refreshNowPlaying();
                // The blink is started again here because refreshNowPlaying sets only the text and
                // the buttons.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlaybackState.Paused)
                    activity.startProgressBlink();
            }
        } else
        if ("com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // With no saved playlist, the list is rebuilt from the resource arrays, and the result
            // returns as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else
        if ("com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                updateService = false;
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist expanded = Radio72815_PlaylistManager.getPlaylist();
            if (expanded != null)
            {
                activity.playlist = expanded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }
            // The spinner is hidden even when the holder returned no playlist.
            activity.hideRefreshProgress();
        } else
        if (!"com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String value = intent.getStringExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.STATUS");
            if (value != null)
            {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING is acted on;
                // other statuses are ignored.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
                switch (playlistStatus)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        Toast.makeText(activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
