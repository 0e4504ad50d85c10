package com.mivorio.dev137436.app223365;

/**
 * Told by the cache whenever the state of an entry changes.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheState status);
}
