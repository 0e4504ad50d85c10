/*
 * Binds Radio72815 to the audio cache service. On connect it stores the service, marks it bound
 * and asks it to load the entries file named for this activity.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ThirdCacheServiceConnection implements ServiceConnection {
    final Radio72815 radio;

    ThirdCacheServiceConnection(Radio72815 r) {
        this.radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        radio.cacheService.requestLoad("Radio72815_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        // A pending cache sync task is cancelled, with interruption allowed, and cleared so it is
        // not reused.
        if (radio.cacheSyncTask != null) { radio.cacheSyncTask.cancel(true); radio.cacheSyncTask = null; }
    }
}
