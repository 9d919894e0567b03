package com.mivorio.dev640283.app692965;

import android.os.Environment;

/**
 * Questions about the external storage that holds the audio cache.
 */
final class StorageUtils {

	private StorageUtils() {
	}

	/**
	 * True when the storage can be written, so a download may start.
	 */
	static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when cached files can at least be read, so their downloaded flags may be kept.
	 */
	static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
