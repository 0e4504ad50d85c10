/*
 * Reconciles the cache service's entries for the Radio72807 playlist with current settings and
 * playback, off the main thread. doInBackground clears cached flags that no longer hold and
 * re-requests queued downloads when the queue check is on. When the audio service is present, it
 * also resets stale PLAYING or STREAMING entries to STOPPED and marks the current item. The
 * Boolean it returns tells onPostExecute whether to refresh the list adapter.
 */
package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskC extends AsyncTask
{
    /**
     * Must be assigned before execute, since doInBackground reads the playlist and both services
     * through it.
     */
    Radio72807 activity;

    protected final Object doInBackground(Object aobj[])
    {
        boolean changed;
        // Missing playlist or cache service means nothing is touched and the result is false.
        if(activity.playlist != null && activity.cacheService != null)
        {
            boolean cacheEnabled = SettingsHelper.isCacheEnabled();
            boolean queueCheck = SettingsHelper.isQueueCheckEnabled();
            if(activity.audioService != null)
            {
                // isCurrentPlaylist gates both later steps: if the service holds another playlist,
                // every PLAYING or STREAMING entry is set to STOPPED and none is marked.
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if(isCurrentPlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int count = activity.playlist.getCount();
                changed = false;
                // isCancelled is tested before each item, so cancel(true) stops the loop early and
                // changed keeps what was set so far.
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = activity.playlist.getItem(i);
                    if(audioitem == null)
                        continue;
                    String s = audioitem.getUri();
                    boolean isCurrent = audioitem.isSameAs(currentItem);
                    if(activity.cacheService.containsItem(s))
                    {
                        CacheItem cacheitem = activity.cacheService.getItem(s);
                        // A cached flag is cleared when caching is off or when isCached() returns
                        // false for the key.
                        if(cacheitem.isCached() && !(cacheEnabled && activity.isCached(s)))
                        {
                            activity.cacheService.setCached(s, false);
                            changed = true;
                        }
                        CacheState cachestate = cacheitem.getStatus();
                        // With queueCheck on, a QUEUED entry is only re-requested; live streams
                        // and non-downloadable items stay queued.
                        if(queueCheck && cachestate == CacheState.QUEUED)
                        {
                            if(audioitem.isDownloadable() && !audioitem.getType().isLiveStream())
                                activity.cacheService.requestDownload(audioitem.getUri(), false, false);
                        } else
                        if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent))
                        {
                            // Example: entry B still shows STREAMING while the service's current
                            // item is A, so B is set to STOPPED.
                            activity.cacheService.setStatus(s, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // Runs even when the item has no cache entry; a current item that is neither
                    // playing nor paused keeps its status.
                    if(isCurrentPlaylist && isCurrent)
                    {
                        if(activity.audioService.isPlaying())
                        {
                            if(activity.audioService.isStreaming())
                            {
                                activity.cacheService.setStatus(s, CacheState.STREAMING);
                                changed = true;
                            } else
                            {
                                activity.cacheService.setStatus(s, CacheState.PLAYING);
                                changed = true;
                            }
                        } else
                        if(activity.audioService.isPaused())
                        {
                            activity.cacheService.setStatus(s, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else
            {
                // Without the audio service only cached flags are reconciled; statuses and queued
                // downloads are not touched.
                int count = activity.playlist.getCount();
                changed = false;
                for(int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = activity.playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String s = audioitem.getUri();
                        if(activity.cacheService.containsItem(s) && activity.cacheService.getItem(s).isCached() && !(cacheEnabled && activity.isCached(s)))
                        {
                            activity.cacheService.setCached(s, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        return new Boolean(changed);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        // Refresh is skipped when the task was cancelled or nothing changed.
        if(!isCancelled() && result.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
