/*
 * Links a Radio72817 activity to the cache service. On connect it stores the service, marks it
 * bound and asks it to load that activity's own cache file. On disconnect it clears the flag and
 * cancels any pending cacheSyncTask.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {

    final Radio72817 radio;

    CacheServiceConnectionAlt(Radio72817 _radio) {
        radio = _radio;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or these casts throw
        // ClassCastException.
        radio.audioCacheService = (com.mivorio.dev137436.app223365.AudioCacheService)((com.mivorio.dev137436.app223365.ServiceBinder)ibinder).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.requestLoad("Radio72817_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        radio.cacheServiceBound = false;
        // Nulling the field after cancel shows later code that no sync is running.
        if (radio.cacheSyncTask != null) { radio.cacheSyncTask.cancel(true); radio.cacheSyncTask = null; }
    }
}
