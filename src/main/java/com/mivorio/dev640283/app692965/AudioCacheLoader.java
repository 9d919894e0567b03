/*
 * Loads the saved audio cache index in the background and reports the outcome by broadcast. The
 * intent's FILENAME names a file in the app's private storage. Its bytes are a marshalled Parcel
 * written by AudioCacheSaver, which the loader turns back into an AudioCacheMap through its
 * CREATOR.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the index from the app's private file FILENAME, then broadcasts LOADED with FILENAME and
 * the index as AUDIO_CACHE, or ERROR with FILENAME. A file not written yet is an empty index.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");

		Intent resultIntent = new Intent();
		// ERROR is set first and is replaced by LOADED only after the read succeeds, so an empty
		// or missing name, or an IOException, leaves ERROR.
		resultIntent.setAction("com.mivorio.dev640283.app692965.AudioCacheLoader.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", fileName);

		if (fileName != null && fileName.length() > 0) {
			File file = getFileStreamPath(fileName);
			try {
				AudioCacheMap cache = new AudioCacheMap();
				if (file.exists()) {
					byte[] data = new byte[(int) file.length()];
					DataInputStream in = new DataInputStream(new FileInputStream(file));
					try {
						in.readFully(data);
					} finally {
						in.close();
					}

					Parcel parcel = Parcel.obtain();
					parcel.unmarshall(data, 0, data.length);
					// unmarshall leaves the read position at the end of the data, so it must go
					// back to 0 before CREATOR reads the fields.
					parcel.setDataPosition(0);
					cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
					parcel.recycle();
				}
				resultIntent.setAction("com.mivorio.dev640283.app692965.AudioCacheLoader.broadcast.LOADED");
				resultIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUDIO_CACHE", cache);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		sendBroadcast(resultIntent);
	}
}
