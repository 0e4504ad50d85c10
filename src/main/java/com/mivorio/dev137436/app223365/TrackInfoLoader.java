package com.mivorio.dev137436.app223365;

/**
 * The audio cache: one entry per item uri, with its file path, size, state and cached mark.
 */
public interface TrackInfoLoader {
	boolean isCached(String uri);
	void setCached(String uri, boolean cached);
	String getPath(String uri);
	String getFileName(String uri);
	String createPath(String uri);
	void setStatus(String uri, CacheState status);
	CacheState getStatus(String uri);
	void setPath(String uri, String path);
	void setSize(String uri, int size);
	void setItem(String uri, int size, CacheState status);
	CacheItem getItem(String uri);
	boolean containsItem(String uri);
	String getCachePath();
	void setListener(CacheListener listener);
}
