/*
 * An AsyncTask for Radio72809 that reconciles each playlist item's entry in the audio cache
 * service, off the UI thread. Stale cached marks are cleared, queued items can be sent for
 * download, and play status follows the audio service when it plays this playlist. doInBackground
 * returns true if any entry changed. onPostExecute then tells the list adapter to redraw on the UI
 * thread.
 */
package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskV2 extends AsyncTask
{
    /**
     * Assigned by the caller after construction and before execute; doInBackground reads it
     * without a null check.
     */
    Radio72809 radio;

    // Brings the cache entries of the playlist in line with storage and playback state
    protected final Object doInBackground(Object[] aobj)
    {
        boolean changed;
        // Both the playlist and the audio cache service must exist; otherwise the result is false
        // and nothing is touched.
        if (radio.playlist != null && radio.audioCacheService != null)
        {
            // The settings are sampled once at the start of the run, not per item.
            boolean flag1 = SettingsHelper.isCacheEnabled();
            boolean flag2 = SettingsHelper.isQueueCheckEnabled();
            if (radio.audioService != null)
            {
                // When the service plays another playlist, status syncing is limited to stopping
                // entries that are marked as playing.
                boolean flag = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem audioitem;
                if (flag)
                    audioitem = radio.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                // The count is fixed before the loop; cancellation is checked before each item,
                // and null items are passed over.
                int currentCount = radio.playlist.getCount();
                changed = false;
                for (int i = 0; i < currentCount && !isCancelled(); i++)
                {
                    AudioItem audioitem1 = radio.playlist.getItem(i);
                    if (audioitem1 != null)
                    {
                        String s1 = audioitem1.getUri();
                        boolean flag3 = audioitem1.isSameAs(audioitem);
                        if (radio.audioCacheService.containsItem(s1))
                        {
                            CacheItem cacheitem = radio.audioCacheService.getItem(s1);
                            // The cached mark is cleared when the cache is unreadable or
                            // isCached() rejects the key.
                            if (cacheitem.isCached() && (!flag1 || !radio.isCached(s1)))
                            {
                                radio.audioCacheService.setCached(s1, false);
                                changed = true;
                            }
                            CacheState cachestatus = cacheitem.getStatus();
                            // Queued entries produce a download request, without cache-only or
                            // forced flags, when queue checking is on and the item is downloadable
                            // and not a live stream. This is not reported as a change.
                            if (flag2 && cachestatus == CacheState.QUEUED)
                            {
                                if (audioitem1.isDownloadable() && !audioitem1.getType().isLiveStream())
                                    radio.audioCacheService.requestDownload(audioitem1.getUri(), false, false);
                            } else
                            if ((cachestatus == CacheState.PLAYING || cachestatus == CacheState.STREAMING) && (!flag || !flag3))
                            {
                                radio.audioCacheService.setStatus(s1, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status is written even when containsItem was false
                        // for it, because this check sits outside that block.
                        if (flag && flag3)
                            if (radio.audioService.isPlaying())
                            {
                                // Playing items are marked STREAMING or PLAYING by the service's
                                // streaming flag; paused items are marked PAUSED; other states
                                // leave the status unchanged.
                                if (radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setStatus(s1, CacheState.STREAMING);
                                    // Each such write counts as a change, even when the value is
                                    // the same, so a playing item makes every run return true.
                                    changed = true;
                                } else
                                {
                                    radio.audioCacheService.setStatus(s1, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setStatus(s1, CacheState.PAUSED);
                                changed = true;
                            }
                    }
                }
            } else
            {
                // With no audio service, only stale cached marks are cleared; statuses are not
                // touched.
                int currentCount = radio.playlist.getCount();
                changed = false;
                for (int i = 0; i < currentCount && !isCancelled(); i++)
                {
                    AudioItem audioitem2 = radio.playlist.getItem(i);
                    if (audioitem2 != null)
                    {
                        String s1 = audioitem2.getUri();
                        if (radio.audioCacheService.containsItem(s1) && radio.audioCacheService.getItem(s1).isCached() && (!flag1 || !radio.isCached(s1)))
                        {
                            radio.audioCacheService.setCached(s1, false);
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
     * A cancelled run keeps the changes it already made and skips the adapter refresh.
     */
    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // notifyDataSetChanged is called only for a completed run that changed something, and only
        // if the adapter exists.
        if (!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)radio.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
