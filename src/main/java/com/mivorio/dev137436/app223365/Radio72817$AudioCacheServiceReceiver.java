/*
 * Declares a broadcast receiver that keeps a Radio72817 field and takes no action on any intent it
 * receives.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72817$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio72817 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
