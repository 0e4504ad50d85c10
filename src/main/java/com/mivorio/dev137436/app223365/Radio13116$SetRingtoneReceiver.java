/*
 * Holds the Radio13116 activity and matches the two SetRingtoneService result actions,
 * RINGTONE_SET and ERROR, doing nothing for either. The activity registers it in onStart() and
 * unregisters it in onStop().
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the ringtone service. They are currently ignored.
 */
public class Radio13116$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio13116 activity;

    public Radio13116$SetRingtoneReceiver(Radio13116 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent ringtoneIntent) {
        String action = ringtoneIntent.getAction();
        if ("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
