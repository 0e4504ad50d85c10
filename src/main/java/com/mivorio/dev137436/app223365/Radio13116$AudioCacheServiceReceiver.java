package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service. They are currently ignored.
 */
public class Radio13116$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio13116 activity;

    /**
     * Empty body, and Radio13116 never registers an instance.
     */
    @Override
    public void onReceive(Context context, Intent svcIntent) {
    }
}
