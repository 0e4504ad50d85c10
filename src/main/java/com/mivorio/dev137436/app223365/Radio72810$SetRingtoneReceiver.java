/*
 * Receives the ringtone service's success and error broadcasts for the activity, which registers
 * it in onStart and unregisters it in onStop; neither broadcast changes anything.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72810$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio72810 activity;

	public Radio72810$SetRingtoneReceiver(Radio72810 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Both broadcasts are received without further handling
		if ("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
