package com.mivorio.dev137436.app223365;

import android.os.Environment;

/**
 * The cache's storage checks. The cache folder is on external storage, so files can be read while
 * it is mounted (even read-only), and written only while it is mounted writable.
 */
final class SettingsHelper {
	private SettingsHelper() {
	}

	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False clears the cached marks: the files cannot be read.
	 */
	static boolean isCacheEnabled() {
		return isStorageAvailable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/**
	 * True lets queued items be requested again: the files can be written.
	 */
	static boolean isQueueCheckEnabled() {
		return isStorageAvailable();
	}
}
