/*
 * Scores and sorts a list of RankedApp entries by how often and how recently their packages appear
 * in a history list. When onListsLoaded runs, it resets every app's score to zero and indexes the
 * apps by package name. It then adds each matching history weight, scaled by a factor that decays,
 * and finally sorts the app list in place. The map in scores is rebuilt on every call, so nothing
 * carries over between loads.
 */
package com.mivorio.dev137436.app223365;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActivityRanker
implements PlaylistsListener
{
    /**
     * Maps a package name to its RankedApp for the current call only; it is cleared at the start
     * of each onListsLoaded.
     */
    private final Map scores;
    final ServiceHost owner;

    private ActivityRanker(ServiceHost servicehost)
    {
        owner = servicehost;
        scores = new HashMap();
    }

    /**
     * The byte argument is ignored; this only forwards to the private constructor.
     */
    ActivityRanker(ServiceHost servicehost, byte byte0)
    {
        this(servicehost);
    }

    public final void onListsLoaded(List list, List list1)
    {
        Map map = scores;
        map.clear();
        int j = list.size();
        for (int i = 0; i < j; i++)
        {
            RankedApp rankedapp = (RankedApp)list.get(i);
            rankedapp.score = 0.0F;
            // If two apps share a package name, the later one replaces the earlier one in the map,
            // so only that one collects history weight.
            map.put(rankedapp.info.activityInfo.packageName, rankedapp);
        }

        // newer history entries weigh more; each older one counts 5% less
        float f = 1.0F;
        // The walk starts at the last element, so that entry gets factor 1. Entries with no
        // activity, or whose package is not in the app list, are skipped without decaying the
        // factor.
        for (int k = -1 + list1.size(); k >= 0; k--)
        {
            ActivityTimeWeight activitytimeweight = (ActivityTimeWeight)list1.get(k);
            RankedApp rankedapp1 = activitytimeweight.activity == null ? null : (RankedApp)map.get(activitytimeweight.activity.getPackageName());
            if (rankedapp1 != null)
            {
                // Example: three matching entries of weight 2, newest first, add 2 + 1.9 + 1.805 =
                // 5.705 when they are all for one package.
                rankedapp1.score = f * activitytimeweight.weight + rankedapp1.score;
                f *= 0.95F;
            }
        }

        // Sorting uses RankedApp's own ordering on the scores just computed, and it reorders the
        // caller's list itself.
        Collections.sort(list);
    }
}
