package com.mivorio.dev137436.app223365;

/**
 * Ties one transfer to its downloader: cancelled is set from the main thread and polled by the
 * transfer, and progress goes out as the downloader's PROGRESS broadcast.
 */
final class DownloadCallback {
	private final FileDownloader service;
	private final String fromUri;
	volatile boolean cancelled;

	DownloadCallback(FileDownloader service, String fromUri) {
		this.service = service;
		this.fromUri = fromUri;
	}

	void onProgress(long done, long total) {
		service.broadcastProgress(fromUri, done, total);
	}
}
