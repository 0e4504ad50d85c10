package com.mivorio.dev137436.app223365;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: the lifecycle hooks that every screen reports to, for an activity tracking service
 * that is not part of this app. Each hook does nothing.
 */
public class ActivityTracker {

    public static void onCreate(Activity activity) {
    }

    /** The dashboard hands in its root layout when it is created. */
    public static void attachToRootView(Activity activity, LinearLayout rootView) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onRestart() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }
}
