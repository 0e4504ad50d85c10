/*
 * Receives the ringtone service's result broadcasts, RINGTONE_SET and ERROR, for the radio screen.
 * Neither of them changes the screen or shows anything, so the outcome of a ringtone request is
 * not reported to the user here.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72815$SetRingtoneReceiver extends BroadcastReceiver
{

    final Radio72815 activity;

    public Radio72815$SetRingtoneReceiver(Radio72815 radio72815)
    {
        activity = radio72815;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // the result of setting a ringtone is not shown here
        String action = intent.getAction();
        if (!"com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(action);
        }
    }
}
