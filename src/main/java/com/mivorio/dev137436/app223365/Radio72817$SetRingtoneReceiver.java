/*
 * Listens for the two results that SetRingtoneService broadcasts after setItemAsSound starts it, a
 * set ringtone or an error, and takes no action on either. The activity registers it in onStart
 * and removes it in onStop.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72817$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio72817 activity;

    public Radio72817$SetRingtoneReceiver(Radio72817 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to update once the ringtone is set.
        } else if ("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not shown here.
        }
    }
}
