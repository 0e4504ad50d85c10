package com.mivorio.dev137436.app223365;

import android.content.Context;

/**
 * A screen that lists activities by class name, as ActivityListAdapter shows them.
 */
public interface ActivityContentHolder {

    String[] getClassNamesArray(Context context);
}
