package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;

import java.io.File;

/**
 * Hands each path whose file exists to the handler in the background, then reports back on the
 * main thread whether any was handled.
 */
final class FileExistsTask extends AsyncTask<String, Void, Boolean> {
	private final ExistingFileHandler handler;

	FileExistsTask(ExistingFileHandler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean handled = false;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists()) {
				handled |= handler.handle(file);
			}
		}
		return handled;
	}

	@Override
	protected void onPostExecute(Boolean handled) {
		handler.onHandled(handled);
	}
}
