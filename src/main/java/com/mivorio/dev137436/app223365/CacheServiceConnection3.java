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
        radio.audioCacheService = (AudioCacheService)((LocalBinder)ibinder).getService();
        radio.serviceBound = true;
        // Loading is requested on every connection, so reconnecting reloads the cache file.
        radio.audioCacheService.requestLoad("Radio72809_cache.dat");
        Radio72809.access$4400();
    }

    /**
     * The flag is cleared first, then access$7100 and access$4400 run.
     */
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
        Radio72809.access$7100(radio);
        Radio72809.access$4400();
    }
}
