/*
 * Runs on IntentService's worker thread. It writes a HashMap copy of the entries with Java
 * serialization, in the form AudioCacheLoader casts back, then broadcasts the outcome with
 * FILENAME echoed so receivers can tell which file it was.
 */
package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app223365.extra.AUDIO_CACHE");
		// Stays ERROR for a missing map or name and for any IOException; it becomes SAVED only
		// after the stream closes without one.
		String result = "ERROR";
		if ((cache != null) && (filename != null) && (filename.length() > 0)) {
			try {
				// MODE_PRIVATE replaces any earlier content of the file.
				ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
				try {
					out.writeObject(new HashMap<String, CacheItem>(cache.items));
				}
				finally {
					out.close();
				}
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev137436.app223365.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app223365.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
