/*
 * Keeps per-uri cache entries in a concurrent map and tells one listener of each status change.
 * File paths come from the uri alone, which is why AudioService can call createPath on EMPTY.
 * Parcelling carries only a HashMap copy of the entries, the same shape AudioCacheLoader and
 * AudioCacheSaver read and write, so the listener never travels with the map.
 */
package com.mivorio.dev137436.app223365;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by uri. Setters create a missing entry; getters of a missing one return false,
 * "", CacheState.NONE or CacheItem.empty(). Files go to the app's folder on external storage.
 */
public class AudioCacheMap implements TrackInfoLoader, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Stores a fresh CacheItem for an unknown uri, so a setter never writes into the shared
	 * CacheItem.empty().
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri, CacheState status) {
		// Reading the field once keeps a concurrent setListener(null) from landing between the
		// check and the call.
		CacheListener l = listener;
		if (l != null) {
			l.onStatusChanged(uri, status);
		}
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public void setCached(String uri, boolean cached) {
		entry(uri).cached = cached;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * The name part of createPath: a hash of the uri keeps two files of one name apart.
	 */
	@Override
	public String getFileName(String uri) {
		// toHexString prints the hash unsigned: a uri whose file part is song.mp3 and whose
		// hashCode is 255 gives ff_song.mp3, while any negative hash gives eight hex digits.
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	@Override
	public String createPath(String uri) {
		return new File(getCachePath(), getFileName(uri)).getPath();
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		entry(uri).status = status;
		changed(uri, status);
	}

	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public void setSize(String uri, int size) {
		entry(uri).size = size;
	}

	@Override
	public void setItem(String uri, int size, CacheState status) {
		// The size is stored before setStatus, so the entry already holds it when the listener is
		// told.
		entry(uri).size = size;
		setStatus(uri, status);
	}

	@Override
	public CacheItem getItem(String uri) {
		// ConcurrentHashMap rejects a null key, hence the null check here and in containsItem.
		CacheItem item = (uri != null) ? items.get(uri) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public boolean containsItem(String uri) {
		return (uri != null) && items.containsKey(uri);
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app223365/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(new HashMap<String, CacheItem>(items));
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The rebuilt map starts without a listener; one has to be set again on the copy.
			map.items.putAll((HashMap<String, CacheItem>) in.readSerializable());
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
