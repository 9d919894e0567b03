package com.mivorio.dev640283.app692965;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the listener, on the main
 * thread, whether every one was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface Listener {
		void onResult(boolean result);
	}

	private final Listener listener;

	FileDeleteTask(Listener listener) {
		super();

		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		this.listener.onResult(result);
	}
}
