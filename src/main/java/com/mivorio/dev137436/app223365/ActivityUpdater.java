package com.mivorio.dev137436.app223365;

import android.app.Activity;

/**
 * Stand-in: the app-update check that each screen starts at the end of onCreate. There is no
 * update server for this app, so the check does nothing.
 */
public class ActivityUpdater {

    public static void init(Activity activity) {
    }
}
