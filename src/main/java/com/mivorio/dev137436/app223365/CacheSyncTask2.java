/*
 * Background pass that brings the cache service's per-item records in line with the radio's
 * playlist and, when a playback service exists, with what that service is playing. For each item
 * with a cache entry it clears stale cached flags, requests downloads for queued items and resets
 * leftover playing or streaming states. It then writes the current item's live status. It reads
 * the radio's playlist, cacheService and audioService on the worker thread, checks for
 * cancellation before each item, and refreshes the list on the UI thread only when a record
 * changed.
 */
package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

    final class CacheSyncTask2 extends AsyncTask<Void, Void, Boolean> {

        /**
         * Not assigned here. It must be set before execute, since doInBackground and onPostExecute
         * dereference it without a check.
         */
        Radio72810 radio;

        /**
         * Nothing to undo on cancel. A cancelled task gets this call instead of onPostExecute, so
         * the list is not refreshed.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(final Void... arg0) {
            // Only a true result makes onPostExecute refresh the adapter. Download requests alone
            // leave it false.
            boolean cacheModified = false;
            // With no playlist or no cache service, nothing is touched and the result is false.
            if (radio.playlist != null && radio.cacheService != null) {
                // Both settings are read once per pass, so a change made mid-pass applies on the
                // next run.
                final boolean cacheReadable = SettingsHelper.isCacheEnabled();
                final boolean cacheWritable = SettingsHelper.isQueueCheckEnabled();
                if (radio.audioService != null) {
                    // Status is trusted only when the service holds this same playlist. Otherwise
                    // currentItem is AudioItem.empty(), and isCurrent is further gated by
                    // containsPlaylist below.
                    final boolean containsPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    final AudioItem currentItem = containsPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = radio.playlist.getCount();
                    for (int i = 0; i < playlistSize; i++) {
                        // Cancellation is seen between items. The changes made so far stay, and
                        // the partial result is still returned.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem playlistItem = radio.playlist.getItem(i);
                        // Null slots are skipped and count as no change.
                        if (playlistItem == null) continue;
                        // The item's URI is the key for every cache service call.
                        final String cacheKey = playlistItem.getUri();
                        final boolean isCurrent = playlistItem.isSameAs(currentItem);
                        if (radio.cacheService.containsItem(cacheKey)) {
                            final CacheItem cacheItem = radio.cacheService.getItem(cacheKey);
                            if (cacheItem.isCached()) {
                                // A cached flag survives only while the cache is readable and the
                                // file is still there.
                                if (!(cacheReadable && radio.isTrackCached(cacheKey))) {
                                    radio.cacheService.setCached(cacheKey, false);
                                    cacheModified = true;
                                }
                            }
                            final CacheState cacheState = cacheItem.getStatus();
                            // Queued items are only considered for download when the cache is
                            // writable.
                            if (cacheWritable && cacheState == CacheState.QUEUED) {
                                // Live streams and items that are not downloadable stay queued
                                // without a request.
                                if (playlistItem.isDownloadable() && !playlistItem.getType().isLiveStream()) {
                                    radio.cacheService.requestDownload(playlistItem.getUri(), false, false);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // Example: track 2 was streaming and playback moved to track 3. On
                                // the next pass track 2 becomes STOPPED, and track 3 is set below.
                                if (!containsPlaylist || !isCurrent) {
                                    radio.cacheService.setStatus(cacheKey, CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                        }
                        // This runs whether or not the cache had an entry for the item. So while
                        // the service is playing or paused, the current item's status is written,
                        // and the cache marked modified, on every pass. A stopped service writes
                        // nothing.
                        if (containsPlaylist && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.setStatus(cacheKey, CacheState.STREAMING);
                                    cacheModified = true;
                                } else {
                                    radio.cacheService.setStatus(cacheKey, CacheState.PLAYING);
                                    cacheModified = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(cacheKey, CacheState.PAUSED);
                                cacheModified = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached-flag check runs and statuses are
                    // left as they are.
                    final int playlistSize = radio.playlist.getCount();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem == null) continue;
                        final String cacheKey = playlistItem.getUri();
                        if (radio.cacheService.containsItem(cacheKey)) {
                            final CacheItem cacheItem = radio.cacheService.getItem(cacheKey);
                            if (cacheItem.isCached()) {
                                // Same rule as the playback branch: the cached flag stays only
                                // when cacheReadable and isTrackCached both hold.
                                if (!(cacheReadable && radio.isTrackCached(cacheKey))) {
                                    radio.cacheService.setCached(cacheKey, false);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheModified);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread. The cast assumes the radio's list adapter is a BaseAdapter.
            if (!isCancelled()) {
                if (result) {
                    final BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
