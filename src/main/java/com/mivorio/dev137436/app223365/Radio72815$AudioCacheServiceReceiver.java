package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


/**
 * Broadcast receiver with a package-visible activity field; receiving a broadcast changes nothing.
 */
public class Radio72815$AudioCacheServiceReceiver
        extends BroadcastReceiver
{
    Radio72815 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // the radio list has nothing to update on cache broadcasts
    }
}
