package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * The Boolean result tells onPostExecute whether any entry changed and the list needs redrawing.
 */
final class CacheSyncTask extends AsyncTask
{
    Radio72808 radio;

    // Brings the cache entries of the playlist in line with storage and playback state
    protected final Object doInBackground(Object[] aobj)
    {
        boolean changed;
        // Without a playlist or cache service there is nothing to check, so the result is false.
        if (radio.playlist != null && radio.audioCacheService != null)
        {
            boolean flag = CacheEnvironment.canReadCache();
            boolean flag1 = CacheEnvironment.canWriteCache();
            if (radio.audioService != null)
            {
                boolean flag2 = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                AudioItem audioitem = flag2 ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                changed = false;
                // Cancelling stops the loop early. changed then covers only the items already
                // visited.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem1 = radio.playlist.getItem(i);
                    if (audioitem1 != null)
                    {
                        String s = audioitem1.getKey();
                        boolean flag3 = audioitem1.isSameAs(audioitem);
                        if (radio.audioCacheService.hasItem(s))
                        {
                            CacheItem cacheitem = radio.audioCacheService.getItem(s);
                            // The cached mark is cleared when the cache is unreadable or
                            // access$3100 rejects the key.
                            if (cacheitem.isCached() && (!flag || !Radio72808.access$3100(radio, s)))
                            {
                                radio.audioCacheService.setCached(s, false);
                                changed = true;
                            }
                            CacheStatus cachestatus = cacheitem.getStatus();
                            // Queued items are only re-requested, not marked changed, because
                            // their status stays the same here.
                            if (flag1 && cachestatus == CacheStatus.QUEUED)
                            {
                                if (audioitem1.isCacheable() && !audioitem1.getCacheFile().isComplete())
                                {
                                    radio.audioCacheService.requestDownload(audioitem1.getKey(), false, false);
                                }
                            } else
                            if ((cachestatus == CacheStatus.PLAYING || cachestatus == CacheStatus.STREAMING) && (!flag2 || !flag3))
                            {
                                radio.audioCacheService.setStatus(s, CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even without an existing cache entry. A stopped service leaves
                        // the status untouched.
                        if (flag2 && flag3)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setStatus(s, CacheStatus.STREAMING);
                                    changed = true;
                                } else
                                {
                                    radio.audioCacheService.setStatus(s, CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setStatus(s, CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without the audio service only cached marks are checked; statuses are left as
                // they are.
                int count = radio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = radio.playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s = audioitem.getKey();
                        if (radio.audioCacheService.hasItem(s) && radio.audioCacheService.getItem(s).isCached() && (!flag || !Radio72808.access$3100(radio, s)))
                        {
                            radio.audioCacheService.setCached(s, false);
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

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task never refreshes the list, and a missing adapter is skipped.
        if (!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)radio.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
