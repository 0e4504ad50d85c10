package com.mivorio.dev137436.app223365;

import java.io.Serializable;

/**
 * One cache entry: where its file is, its size, its state and whether the file is complete.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final CacheItem EMPTY = new CacheItem();

	String path = "";
	int size;
	CacheState status = CacheState.NONE;
	boolean cached;

	static CacheItem empty() {
		return EMPTY;
	}

	public boolean isCached() {
		return cached;
	}

	public CacheState getStatus() {
		return status;
	}
}
