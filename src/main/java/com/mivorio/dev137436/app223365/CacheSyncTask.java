/*
 * An AsyncTask that walks the Radio72808 playlist off the UI thread and updates the cache
 * service's entry for each item. It clears stale cached marks, asks for downloads of queued items
 * when queue checking is on, and rewrites the play status of items from the audio service's state.
 * The result is a Boolean that says whether any entry was changed. onPostExecute uses it to
 * refresh the list adapter on the UI thread.
 */
package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask
{
    /**
     * Not set by any constructor, so the caller must assign it before execute; doInBackground
     * reads it right away.
     */
    Radio72808 radio;

    // Brings the cache entries of the playlist in line with storage and playback state
    protected final Object doInBackground(Object[] aobj)
    {
        boolean changed;
        // With no playlist or no cache service, the task does nothing and returns false.
        if (radio.playlist != null && radio.cacheService != null)
        {
            // Both settings are read once per run, so a change made while the loop runs takes
            // effect on the next run.
            boolean flag = SettingsHelper.isCacheEnabled();
            boolean flag1 = SettingsHelper.isQueueCheckEnabled();
            if (radio.audioService != null)
            {
                // Status updates that depend on the current item apply only when the service is
                // playing this same playlist.
                boolean flag2 = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                // For a different playlist, items are compared against an empty item rather than
                // against the service's current item.
                AudioItem audioitem = flag2 ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.getCount();
                changed = false;
                // The count is read once; the loop ends early as soon as the task is cancelled,
                // and null items are skipped.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem1 = radio.playlist.getItem(i);
                    if (audioitem1 != null)
                    {
                        String s = audioitem1.getUri();
                        boolean flag3 = audioitem1.isSameAs(audioitem);
                        if (radio.cacheService.containsItem(s))
                        {
                            CacheItem cacheitem = radio.cacheService.getItem(s);
                            // The cached mark is cleared when the cache is unreadable or
                            // isCached() rejects the key.
                            if (cacheitem.isCached() && (!flag || !radio.isCached(s)))
                            {
                                radio.cacheService.setCached(s, false);
                                changed = true;
                            }
                            CacheState cachestatus = cacheitem.getStatus();
                            // A queued entry with queue checking on triggers a download request
                            // for non-live, downloadable items, but does not count as a change.
                            // With queue checking off, a queued entry falls to the next test and
                            // fails it.
                            if (flag1 && cachestatus == CacheState.QUEUED)
                            {
                                if (audioitem1.isDownloadable() && !audioitem1.getType().isLiveStream())
                                {
                                    radio.cacheService.requestDownload(audioitem1.getUri(), false, false);
                                }
                            } else
                            if ((cachestatus == CacheState.PLAYING || cachestatus == CacheState.STREAMING) && (!flag2 || !flag3))
                            {
                                radio.cacheService.setStatus(s, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This block is outside the containsItem check, so the current item's
                        // status is set even if it had no cache entry before.
                        if (flag2 && flag3)
                        {
                            // A current item that is neither playing nor paused keeps whatever
                            // status it had.
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    radio.cacheService.setStatus(s, CacheState.STREAMING);
                                    // Changed is set on every run while the item plays, even if
                                    // the status was already STREAMING, so the adapter refreshes
                                    // each run.
                                    changed = true;
                                } else
                                {
                                    radio.cacheService.setStatus(s, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (radio.audioService.isPaused())
                            {
                                radio.cacheService.setStatus(s, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without an audio service, only the cached marks are checked; statuses and queued
                // downloads are left alone.
                int count = radio.playlist.getCount();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s = audioitem.getUri();
                        if (radio.cacheService.containsItem(s) && radio.cacheService.getItem(s).isCached() && (!flag || !radio.isCached(s)))
                        {
                            radio.cacheService.setCached(s, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        return Boolean.valueOf(changed);
    }

    /**
     * Nothing is undone on cancel; entries already updated stay updated, and onPostExecute is not
     * called.
     */
    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // The adapter is refreshed only when the run changed an entry and the task was not
        // cancelled.
        if (!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)radio.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
