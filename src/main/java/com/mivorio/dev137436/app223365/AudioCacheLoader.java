package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the app-private file FILENAME and answers LOADED with the map in AUDIO_CACHE, or ERROR. A
 * file not written yet loads as an empty map, so the cache is saved to it later.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
		Intent broadcast = new Intent("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.ERROR");
		if ((filename != null) && (filename.length() > 0)) {
			AudioCacheMap cache = new AudioCacheMap();
			try {
				FileInputStream file = openFileInput(filename);
				try {
					ObjectInputStream in = new ObjectInputStream(file);
					cache.items.putAll((HashMap<String, CacheItem>) in.readObject());
				}
				finally {
					file.close();
				}
			}
			catch (FileNotFoundException e) {
				// nothing saved yet: an empty cache
			}
			catch (Exception e) {
				e.printStackTrace();
				cache = null;
			}
			if (cache != null) {
				broadcast.setAction("com.mivorio.dev137436.app223365.AudioCacheLoader.broadcast.LOADED");
				broadcast.putExtra("com.mivorio.dev137436.app223365.extra.AUDIO_CACHE", cache);
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app223365.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
