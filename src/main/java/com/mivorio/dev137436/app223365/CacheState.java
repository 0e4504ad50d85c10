package com.mivorio.dev137436.app223365;

/**
 * State of one cache entry: the download life-cycle, then the playback marks that the cache sync
 * tasks write. Sent by name in STATUS_CHANGE.
 */
public enum CacheState {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
}
