/*
 * Runs in the background to bring each playlist item's cache entry in line with the cache settings
 * and, when an audio service is bound, with its playback state. It returns whether any entry was
 * modified, and onPostExecute then refreshes the list adapter. It has no constructor, so radio
 * must be assigned before execute. It reads the activity's fields from the worker thread.
 */
package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask3 extends AsyncTask {
    Radio72813 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        // With no playlist or no cache service there is nothing to reconcile, and the task reports
        // no change.
        if (radio.playlist == null || radio.audioCacheService == null) {
            return new Boolean(changed);
        }
        boolean cacheReadable = SettingsHelper.isCacheEnabled();
        boolean cacheWritable = SettingsHelper.isQueueCheckEnabled();
        if (radio.audioService != null) {
            // The service's current item is used only when the service plays this same playlist.
            // Otherwise every item is compared with AudioItem.empty().
            boolean sameAsPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            AudioItem current = sameAsPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
            int count = radio.playlist.getCount();
            for (int i = 0; i < count; i++) {
                // Cancellation is checked once per item. It returns the changes made so far, and
                // onPostExecute then skips the refresh.
                if (isCancelled()) {
                    return new Boolean(changed);
                }
                AudioItem item = radio.playlist.getItem(i);
                if (item != null) {
                    String id = item.getUri();
                    boolean isActiveItem = item.isSameAs(current);
                    // Items with no cache entry skip the flag and status checks but can still
                    // receive a status below.
                    if (radio.audioCacheService.containsItem(id)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(id);
                        if (cacheItem.isCached()) {
                            // Cached flags are cleared on every item when the cache is unreadable, and
                            // only on unprotected items when it is readable.
                            if (!cacheReadable ? true : (!radio.isCached(id))) {
                                radio.audioCacheService.setCached(id, false);
                                changed = true;
                            }
                        }
                        CacheState status = cacheItem.getStatus();
                        // With the cache writable, queued remote cacheable items are unqueued. Local
                        // sources stay queued.
                        if (cacheWritable && status == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                radio.audioCacheService.requestDownload(item.getUri(), false, false);
                            }
                        } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                            if (!sameAsPlaylist || !isActiveItem) {
                                radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The active item takes its status from the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused, and unchanged otherwise. Every such
                    // write counts as a change, even when the status was already the same.
                    if (sameAsPlaylist && isActiveItem) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                changed = true;
                            } else {
                                radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setStatus(id, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        // With no audio service bound, only the cached flags are reconciled and statuses stay as
        // they are.
        int count = radio.playlist.getCount();
        for (int i = 0; i < count; i++) {
            if (isCancelled()) {
                // Breaking here returns the partial result, just as the return in the service
                // branch does.
                break;
            }
            AudioItem item = radio.playlist.getItem(i);
            if (item != null) {
                String id = item.getUri();
                if (radio.audioCacheService.containsItem(id)) {
                    CacheItem cacheItem = radio.audioCacheService.getItem(id);
                    if (cacheItem.isCached()) {
                        if (!cacheReadable ? true : (!radio.isCached(id))) {
                            radio.audioCacheService.setCached(id, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        boolean changed = ((Boolean) result).booleanValue();
        // This runs on the UI thread, so notifying the adapter here is allowed. A cancelled or
        // unchanged run leaves the list as it is.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
