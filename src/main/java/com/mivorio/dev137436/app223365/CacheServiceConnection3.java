/*
 * Binds Radio72809 to the audio cache service. On connect, it stores the service, marks it bound
 * and asks it to load the named cache file. On disconnect, it clears the flag and stops any
 * running cache-sync task so the task no longer works against a lost service.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3
implements ServiceConnection
{
    final Radio72809 radio;

    CacheServiceConnection3(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder is cast to ServiceBinder; any other binder type throws ClassCastException
        // here.
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        // The flag is set before the load request, so anything the request triggers already sees
        // the service as bound.
        radio.cacheServiceBound = true;
        radio.audioCacheService.requestLoad("Radio72809_cache.dat");
    }

    /**
     * The flag is cleared first, then the cache-sync task is cancelled.
     */
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.cacheServiceBound = false;
        if (radio.cacheSyncTask != null)
        {
            radio.cacheSyncTask.cancel(true);
            // Nulling the field lets a new sync task be created later.
            radio.cacheSyncTask = null;
        }
    }
}
