package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Walks the activity's playlist in the background, trims completed cache entries and realigns
 * cached states with what the service is playing. The result is true only if anything changed.
 */
final class CacheRefreshTask extends AsyncTask {

    Radio13116 radio;

    @Override
    protected final Object doInBackground(Object[] arg) {
        boolean modified = false;

        // Without a playlist or a cache service, nothing is touched and the result is false.
        if (radio.playlist != null && radio.audioCacheService != null) {
            // For each track on the list, update the state information
            // First compare the service playlist to ours and only change cache entries for playlist tracks on our list
            final boolean cacheReadable = SettingsHelper.isCacheEnabled();
            final boolean cacheWritable = SettingsHelper.isQueueCheckEnabled();
            if (radio.audioService != null) {
                final Playlist servicePlaylist = radio.audioService.getPlaylist();
                // Service playback state is trusted only when our playlist matches the service's.
                // Otherwise AudioItem.empty() stands in, so no track counts as current.
                final boolean samePlaylist = radio.playlist.isSamePlaylist(servicePlaylist);
                AudioItem currentTrack = (samePlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                final int count = radio.playlist.getCount();
                // Cancellation is checked once per track, so a cancel takes effect between tracks,
                // never partway through one.
                for (int i = 0; i < count; i++) 
                {
                    // Stop early if we're canceled
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        final String id = item.getUri();
                        final boolean isCurrentTrack = item.isSameAs(currentTrack);

                        if (radio.audioCacheService.containsItem(id)) 
                        {
                            // Get the cache state
                            final CacheItem cacheItem = radio.audioCacheService.getItem(id);
                            if (cacheItem.isCached()) {
                                // A complete entry is removed unless cacheReadable is set
                                // and isCached() returns true for its id.
                                final boolean ignoreTrack = cacheReadable && radio.isCached(id);
                                if (!ignoreTrack) {
                                    // Remove it from the cache
                                    radio.audioCacheService.setCached(id, false);
                                    modified = true;
                                }
                            }

                            // The state is read from cacheItem, which was fetched before any
                            // removal above.
                            final CacheState state = cacheItem.getStatus();

                            // Fix queued status if this track is queued
                            if (cacheWritable && state == CacheState.QUEUED) {
                                // With cacheWritable set, a queued download is requested again
                                // only when the item is a downloadable file, not a live stream.
                                if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                    radio.audioCacheService.requestDownload(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Fix playing state if this track is not playing
                                if (!samePlaylist || !isCurrentTrack) {
                                    // A stale PLAYING or STREAMING mark on any track that is not
                                    // the current one is reset to STOPPED.
                                    radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // If this track is our current track, then reflect the correct play state
                        if (samePlaylist && isCurrentTrack) {
                            // This runs whether or not the track is cached, so the current track
                            // gets the service's live state. A track that is neither playing nor
                            // paused is left as it is.
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    modified = true;
                                } else {
                                    radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    modified = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                // Paused
                                radio.audioCacheService.setStatus(id, CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                // No service, so no playing/paused track, just do cache clean up
                final int count = radio.playlist.getCount();
                // Without a playback service, no track can be current, so only the cleanup of
                // completed entries runs.
                for (int i = 0; i < count; i++) 
                {
                    // Stop early if we're canceled
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        final String id = item.getUri();
                        if (radio.audioCacheService.containsItem(id)) {
                            // Get the cache state
                            final CacheItem cacheItem = radio.audioCacheService.getItem(id);
                            if (cacheItem.isCached()) {
                                final boolean ignoreTrack = cacheReadable && radio.isCached(id);
                                if (!ignoreTrack) {
                                    // Remove it from the cache
                                    radio.audioCacheService.setCached(id, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Boxed so onPostExecute can read it back from the untyped result.
        return new Boolean(modified);
    }

    /**
     * Nothing is undone on cancel; cache changes already applied stay in place.
     */
    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(Object result) {
        final Boolean modified = (Boolean) result;
        // The list is refreshed only when the task finished uncancelled and reported a change.
        if (!isCancelled() && modified.booleanValue()) {
            // Update the list to reflect the changed cache
            BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
