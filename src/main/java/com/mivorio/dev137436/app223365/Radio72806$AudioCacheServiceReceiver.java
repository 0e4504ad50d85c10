package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast is ignored, so registering this receiver changes nothing on the screen.
 */
public class Radio72806$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio72806 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling on this screen.
    }
}
