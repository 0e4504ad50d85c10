/*
 * Connects Radio72810 to the audio cache service. On connect it stores the service, sets
 * cacheServiceBound and asks the service to load the named cache file. On disconnect it clears the
 * flag and cancels any running cache sync task.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Radio72810 radio;

    CacheServiceConnection4(final Radio72810 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The cast works only on a ServiceBinder; any other binder throws ClassCastException.
        radio.cacheService = ((ServiceBinder<AudioCacheService>) service).getService();
        radio.cacheServiceBound = true;
        // The load is requested only after the service field and flag are set.
        radio.cacheService.requestLoad("Radio72810_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // The flag is cleared first, so the task is cancelled with the service seen as unbound.
        radio.cacheServiceBound = false;
        if (radio.cacheSyncTask != null) {
            radio.cacheSyncTask.cancel(true);
            // Dropping the cancelled task lets the null check skip it on a later disconnect.
            radio.cacheSyncTask = null;
        }
    }
}
