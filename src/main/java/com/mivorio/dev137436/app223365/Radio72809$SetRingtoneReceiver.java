/*
 * Broadcast receiver that Radio72809 creates with a reference to itself and registers in onStart
 * for SetRingtoneService's RINGTONE_SET and ERROR actions. onReceive compares the incoming action
 * against those two strings.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of SetRingtoneService.
 */
public class Radio72809$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio72809 activity;
	
	public Radio72809$SetRingtoneReceiver(Radio72809 activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();		
		
		if ("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
