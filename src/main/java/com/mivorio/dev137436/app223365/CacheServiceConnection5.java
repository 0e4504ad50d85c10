/*
 * Binds Radio72813 to AudioCacheService. On connection it stores the service, sets the bound flag
 * and asks the service to load this activity's own cache file. Disconnection clears the flag and
 * cancels any pending load task.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
    final Radio72813 radio;

    CacheServiceConnection5(Radio72813 r) {
        this.radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.requestLoad("Radio72813_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        // Passing true lets a running task be interrupted, and clearing the field stops a second
        // cancel.
        if (radio.loadTask != null) { radio.loadTask.cancel(true); radio.loadTask = null; }
    }
}
