package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service.
 */
public class Radio72808$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio72808 activity;

	/**
	 * Takes no action.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
