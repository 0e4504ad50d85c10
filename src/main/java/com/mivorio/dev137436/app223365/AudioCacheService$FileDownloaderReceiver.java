package com.mivorio.dev137436.app223365;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps downloader broadcasts onto cache item states, ignoring uris the cache doesn't contain.
 * onDestroy unregisters this receiver before cache is set to null.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice) {
        super();
        this.service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev137436.app223365.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                String toPath = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.TO_PATH");
                service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        if ("com.mivorio.dev137436.app223365.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                String toPath = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.TO_PATH");
                // The item is marked cached before its status becomes DOWNLOADED.
                service.cache.setCached(fromUri, true);
                service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if ("com.mivorio.dev137436.app223365.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
            // A cancel only changes the item's status; the service sends no broadcast for it.
            if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri))
                service.cache.setStatus(fromUri, CacheState.CANCELLED);
        } else if ("com.mivorio.dev137436.app223365.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                service.cache.setStatus(fromUri, CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE");
                // An empty or missing message falls back to the plain error broadcast.
                if (errorMessage != null && errorMessage.length() > 0) service.broadcastErrorMessage(fromUri, errorMessage);
                else service.broadcastError();
            }
        }
    }
}
