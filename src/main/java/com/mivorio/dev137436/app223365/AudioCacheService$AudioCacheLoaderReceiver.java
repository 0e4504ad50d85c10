package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles replies from the loader service. Each reply counts only when its FILENAME matches
 * loadingFile, so replies for a superseded load are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice) {
        super();
        this.service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;
                // The loaded map replaces the whole cache and then gets its own listener; the
                // previous map and its listener are dropped.
                AudioCacheMap audiocachemap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app223365.extra.AUDIO_CACHE");
                service.cache = audiocachemap;
                if (filename.equals(service.pendingFile)) service.pendingFile = "";
                service.cache.setListener(new CacheLoadListener(this));
                service.broadcastLoaded(filename);
                // The loading state is cleared only after LOADED has been broadcast.
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
