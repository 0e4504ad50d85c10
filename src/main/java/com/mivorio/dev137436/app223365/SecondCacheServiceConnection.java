/*
 * Binds Radio72814 to AudioCacheService. On connection it stores the service, sets the bound flag
 * and requests a load of this activity's own cache file. Disconnection clears the flag and cancels
 * any pending task.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondCacheServiceConnection implements ServiceConnection {
    final Radio72814 radio;

    SecondCacheServiceConnection(Radio72814 r) {
        this.radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.requestLoad("Radio72814_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        // Passing true lets a running task be interrupted, and nulling the field prevents a second
        // cancel.
        if (radio.pendingTask != null) { radio.pendingTask.cancel(true); radio.pendingTask = null; }
    }
}
