/*
 * Holds the activity given to its constructor and receives the ringtone service's set and error
 * broadcasts that the activity registers in onStart; onReceive only reads the action and compares
 * it.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72814$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio72814 activity;

    public Radio72814$SetRingtoneReceiver(Radio72814 radio) {
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!"com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            "com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(intentAction);
        }
    }
}
