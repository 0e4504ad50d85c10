/*
 * Receiver the activity registers for the ringtone service's RINGTONE_SET and ERROR broadcasts; it
 * reads and compares the action but changes neither the activity nor the display.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72807$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio72807 radio;

    public Radio72807$SetRingtoneReceiver(Radio72807 parent) {
        radio = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!"com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            "com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(intentAction);
        }
    }
}
