/*
 * Brings the cache service's entries for the playlist of Radio72817 in line with storage and the
 * player, on a worker thread, then refreshes the list if anything changed. An entry's cached mark
 * is cleared when the cache is unreadable or isItemCached fails. With a player bound, queued items
 * are requested for download and playing or streaming states of other items go back to stopped.
 * The current item gets streaming, playing or paused. The playlist and both services are read from
 * the worker thread.
 */
package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class TrackInfoTask3 extends AsyncTask {

    /**
     * Must be set before execute(); doInBackground reads it with no null check.
     */
    Radio72817 activity;

    // Brings the cache entries of the playlist in line with the player state; returns whether anything changed
    protected final Object doInBackground(Object aobj[]) {
        boolean syncApplied = false;
        // Without a playlist or a cache service nothing is done and false is returned, so the list
        // is not refreshed.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Storage state is read once per run: readable covers mounted and mounted read-only,
            // while writable covers mounted only.
            boolean cacheReadable = SettingsHelper.isCacheEnabled();
            boolean cacheWritable = SettingsHelper.isQueueCheckEnabled();
            if (activity.audioService != null) {
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, the current item is AudioItem.empty();
                // every use of isMatching is also gated on playingThisPlaylist.
                AudioItem item = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = activity.playlist.getCount();
                // Cancellation is checked before each item, so a cancelled task stops partway and
                // keeps the changes it has already made.
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String itemId = audioItem.getUri();
                        boolean isMatching = audioItem.isSameAs(item);
                        if (activity.audioCacheService.containsItem(itemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                            if (cacheItem.isCached()) {
                                // A cached mark stays only when the cache is readable and
                                // isItemCached confirms the uri; for example, with storage
                                // unmounted every marked entry is unmarked.
                                boolean shouldUnpin = !(cacheReadable && activity.isItemCached(itemId));
                                if (shouldUnpin) {
                                    activity.audioCacheService.setCached(itemId, false);
                                    syncApplied = true;
                                }
                            }
                            CacheState currentState = cacheItem.getStatus();
                            // Queued entries are downloaded only when the cache is writable,
                            // when needed and not a live stream. This does not count as a change.
                            if (cacheWritable && currentState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable()) {
                                    boolean isLive = audioItem.getType().isLiveStream();
                                    if (!isLive)
                                        activity.audioCacheService.requestDownload(audioItem.getUri(), false, false);
                                }
                            } else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) {
                                // A playing or streaming entry that is not the service's current
                                // item on this playlist is reset to stopped.
                                boolean notCurrent = !playingThisPlaylist || !isMatching;
                                if (notCurrent) {
                                    activity.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                    syncApplied = true;
                                }
                            }
                        }
                        // This runs after the reset above, even for a uri with no cache entry. The
                        // current item ends as streaming, playing or paused, and keeps its state
                        // if it is neither playing nor paused. syncApplied is set even when the
                        // state was already the same, so a run during playback always refreshes
                        // the list.
                        if (playingThisPlaylist && isMatching) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                    syncApplied = true;
                                } else {
                                    activity.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                    syncApplied = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                                syncApplied = true;
                            }
                        }
                    }
                }

            } else {
                // Without a bound player only the cached marks are checked; entry states are left
                // as they are.
                int playlistSize = activity.playlist.getCount();
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String itemId = audioItem.getUri();
                        if (activity.audioCacheService.containsItem(itemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                            if (cacheItem.isCached()) {
                                boolean shouldUnpin = !(cacheReadable && activity.isItemCached(itemId));
                                if (shouldUnpin) {
                                    activity.audioCacheService.setCached(itemId, false);
                                    syncApplied = true;
                                }
                            }
                        }
                    }
                }

            }
        }
        // The result is boxed because this untyped AsyncTask passes it to onPostExecute as an
        // Object.
        return new Boolean(syncApplied);
    }

    /**
     * Nothing is undone on cancel: changes already sent to the cache service stay in place.
     */
    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        Boolean flag = (Boolean)obj;
        // A task cancelled after its work ends leaves the list alone; otherwise the adapter is
        // redrawn only when an entry changed.
        if (!isCancelled() && flag.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
