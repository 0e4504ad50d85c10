/*
 * Broadcast receiver for audio cache broadcasts; it declares an activity field and does nothing
 * with what it receives.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72811$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio72811 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here
	}
}
