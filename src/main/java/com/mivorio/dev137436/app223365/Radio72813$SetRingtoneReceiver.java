/*
 * Matches the RINGTONE_SET and ERROR broadcasts of SetRingtoneService for Radio72813, which
 * registers it in onStart and unregisters it in onStop; neither branch changes any state.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72813$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio72813 radio;
	
	public Radio72813$SetRingtoneReceiver(Radio72813 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
