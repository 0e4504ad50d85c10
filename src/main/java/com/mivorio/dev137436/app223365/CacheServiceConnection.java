/*
 * Connects Radio13116 to the cache service. On connect it stores the service, sets
 * cacheServiceBound and asks the service to load this activity's cache file. On disconnect it
 * clears the flag.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    final Radio13116 radio;

    CacheServiceConnection(Radio13116 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;

        // Attempt to load the cache
        radio.audioCacheService.requestLoad("Radio13116_cache.dat");

    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        radio.cacheServiceBound = false;

        // Any loadTask still running is cancelled and dropped when the service goes away.
        if (radio.loadTask != null) { radio.loadTask.cancel(true); radio.loadTask = null; }

    }
}
