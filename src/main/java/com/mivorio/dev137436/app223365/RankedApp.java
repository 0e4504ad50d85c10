package com.mivorio.dev137436.app223365;

import android.content.pm.ResolveInfo;

/**
 * An app that ActivityRanker ranks: the higher its score, the earlier it sorts.
 */
final class RankedApp implements Comparable<RankedApp> {
    ResolveInfo info;
    float score;

    @Override
    public int compareTo(RankedApp other) {
        return Float.compare(other.score, score);
    }
}
