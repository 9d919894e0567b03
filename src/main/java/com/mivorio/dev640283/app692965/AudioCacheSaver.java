/*
 * Persists an AudioCacheMap in the background as the raw bytes of a Parcel, the format
 * AudioCacheLoader reads back. The outcome goes out as a broadcast carrying the same FILENAME, so
 * a receiver can match it to its request.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE index to the app's private file FILENAME, then broadcasts SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev640283.app692965.extra.AUDIO_CACHE");
		// Stays ERROR unless the write completes; a missing name or index, or an IOException,
		// leaves it.
		String result = "com.mivorio.dev640283.app692965.AudioCacheSaver.broadcast.ERROR";

		if (fileName != null && fileName.length() > 0 && cache != null) {
			Parcel parcel = Parcel.obtain();
			try {
				cache.writeToParcel(parcel, 0);
				// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
				FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
				result = "com.mivorio.dev640283.app692965.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The parcel goes back to the pool whether or not the write failed.
				parcel.recycle();
			}
		}

		Intent resultIntent = new Intent();
		resultIntent.setAction(result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", fileName);
		sendBroadcast(resultIntent);
	}
}
