/*
 * Connects Radio72811 to the audio cache service. On connect it stores the service, sets
 * cacheServiceBound and requests loading of the named cache file. On disconnect it clears the flag
 * and cancels any running cache sync task.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryCacheServiceConnection implements ServiceConnection {
    final Radio72811 radio;

    SecondaryCacheServiceConnection(final Radio72811 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The cast works only on a ServiceBinder; any other binder throws ClassCastException.
        radio.audioCacheService = ((ServiceBinder<AudioCacheService>) service).getService();
        radio.cacheServiceBound = true;
        // The load is requested only after the service field and flag are set.
        radio.audioCacheService.requestLoad("Radio72811_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // The flag is cleared first, so the task is cancelled with the service seen as unbound.
        radio.cacheServiceBound = false;
        // Dropping the cancelled task lets the null check skip it on a later disconnect.
        if (radio.cacheSyncTask != null) { radio.cacheSyncTask.cancel(true); radio.cacheSyncTask = null; }
    }
}
