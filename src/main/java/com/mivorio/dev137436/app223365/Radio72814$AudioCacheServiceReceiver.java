/*
 * A broadcast receiver that keeps a reference to the activity and ignores every intent it
 * receives.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72814$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio72814 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
