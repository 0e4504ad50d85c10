package com.mivorio.dev137436.app223365;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity of this app by its fully qualified class name, as activity_000_classes holds
 * them. The title is the dashboard row's label; no screen reads it.
 */
public class ActivityLauncher {

    public static void launchNamedActivity(Activity activity, String className, String title) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        activity.startActivity(intent);
    }
}
