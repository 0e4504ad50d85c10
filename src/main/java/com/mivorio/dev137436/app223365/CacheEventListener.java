package com.mivorio.dev137436.app223365;

/**
 * The listener of the service's own cache: each state change goes out as STATUS_CHANGE.
 */
final class CacheEventListener implements CacheListener {
	private final AudioCacheService service;

	CacheEventListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		service.broadcastStatusChange(uri, status);
	}
}
