/*
 * Listens for the ringtone service's set and error broadcasts while the activity is started, and
 * takes no action on either.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72806$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio72806 activity;

    public Radio72806$SetRingtoneReceiver(Radio72806 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Neither result is acted upon here.
        if (!"com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(action);
        }
    }
}
