/*
 * Links the Radio72808 screen to its cache service: on connect the service is stored, flagged as
 * bound and asked to load that screen's cache file; on disconnect the flag is cleared and
 * cacheSyncTask is cancelled.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnectionC
    implements ServiceConnection
{
    final Radio72808 radio;

    CacheConnectionC(Radio72808 radio1)
    {
        radio = radio1;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw.
        radio.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        radio.cacheServiceBound = true;
        radio.cacheService.requestLoad("Radio72808_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        // cacheServiceBound is dropped before the teardown calls run.
        radio.cacheServiceBound = false;
        if(radio.cacheSyncTask != null) { radio.cacheSyncTask.cancel(true); radio.cacheSyncTask = null; }
    }
}
