/*
 * Broadcast receiver that holds a Radio72813 reference and takes no action in onReceive for any
 * broadcast.
 */
package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio72813$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio72813 radio;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
