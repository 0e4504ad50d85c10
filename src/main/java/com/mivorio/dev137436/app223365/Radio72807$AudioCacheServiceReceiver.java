package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The handler is empty, so registering this receiver changes nothing in the activity.
 */
public class Radio72807$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio72807 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no update of the activity.
    }
}
