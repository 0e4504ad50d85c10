package com.mivorio.dev137436.app223365;

/**
 * The listener of a cache that was loaded from file: each state change goes out as STATUS_CHANGE.
 */
final class CacheLoadListener implements CacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
