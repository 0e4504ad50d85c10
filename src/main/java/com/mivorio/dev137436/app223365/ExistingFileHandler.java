package com.mivorio.dev137436.app223365;

import java.io.File;

/**
 * Deletes a cached file; once it is gone the entry is marked uncached and READY and DELETED is
 * broadcast.
 */
final class ExistingFileHandler {
	private final AudioCacheService service;
	private final String uri, path;

	ExistingFileHandler(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	boolean handle(File file) {
		return file.delete();
	}

	void onHandled(boolean deleted) {
		if (deleted) {
			service.setCached(uri, false);
			service.setStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		}
	}
}
