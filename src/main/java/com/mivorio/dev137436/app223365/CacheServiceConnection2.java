/*
 * Connects Radio72806 to the cache service. On connect it stores the service, sets
 * cacheServiceBound and asks the service to load this activity's cache file. On disconnect it
 * clears the flag.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

    final Radio72806 radio;

    CacheServiceConnection2(Radio72806 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;

        // Attempt to load the cache
        radio.audioCacheService.requestLoad("Radio72806_cache.dat");

    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        radio.cacheServiceBound = false;

        // Any cacheSyncTask still running is cancelled and dropped when the service goes away.
        if (radio.cacheSyncTask != null) { radio.cacheSyncTask.cancel(true); radio.cacheSyncTask = null; }

    }
}
