/*
 * Holds one cache record per uri (path, progress, downloaded flag, status) in a HashMap and turns
 * the whole index into and out of a Parcel for storage. Every write goes through obtainItem, which
 * creates the record on first use, while reads go through getItem, which leaves the map untouched.
 * A status change is pushed to the one registered listener.
 */
package com.mivorio.dev640283.app692965;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev640283.app692965.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index, kept in memory by AudioCacheService and passed whole, as a Parcelable,
 * to AudioCacheSaver and back from AudioCacheLoader. Setters add the uri's item when it is
 * missing; getters answer a neutral value for a uri not in the index.
 */
public class AudioCacheMap implements CacheIndex, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheIndex.Listener listener;

	public AudioCacheMap() {
		super();
	}

	/**
	 * Only setters call this, so reading a uri never adds it, and contains tells which uris were
	 * ever written.
	 */
	private CacheItem obtainItem(String uri) {
		CacheItem item = this.items.get(uri);
		if (item == null) {
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}

	@Override
	public final CacheItem getItem(String uri) {
		CacheItem item = this.items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		// The directory lies under external storage in the package's Android/data folder, and
		// generatePath puts every file there.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev640283.app692965/cache").getAbsolutePath();
	}

	@Override
	public final void setListener(CacheIndex.Listener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		obtainItem(uri).progress = progress;
	}

	@Override
	public final void setProgressAndStatus(String uri, int progress, CacheStatus status) {
		// Progress is written before the status, so a listener that reads the progress when told
		// of the new status already sees the new value.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	/**
	 * The listener hears of a status only when it differs from the item's previous one.
	 */
	@Override
	public final void setStatus(String uri, CacheStatus status) {
		CacheItem item = obtainItem(uri);
		if (item.status != status) {
			item.status = status;
			if (this.listener != null) {
				this.listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public final void setPath(String uri, String path) {
		obtainItem(uri).path = path;
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		obtainItem(uri).downloaded = downloaded;
	}

	@Override
	public final boolean contains(String uri) {
		return this.items.containsKey(uri);
	}

	@Override
	public final boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	@Override
	public final int getProgress(String uri) {
		// -1 marks a uri with no record, keeping it apart from a recorded uri whose progress is 0.
		return contains(uri) ? getItem(uri).progress : -1;
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public final String getFilePath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public final String getName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	/**
	 * The uri's hash keeps apart files that share a name on different paths.
	 */
	@Override
	public final String generatePath(String uri) {
		// Example: a hash of -1 gives ffffffff, so a uri ending in /ep1.mp3 becomes
		// ffffffff_ep1.mp3 inside the cache directory.
		String fileName = Integer.toHexString(uri.hashCode()) + "_"
				+ URLUtil.guessFileName(uri, null, null);
		return new File(getCacheDirectory(), fileName).getAbsolutePath();
	}

	// implementation of Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout: the count, then for each entry the key, path, progress, downloaded as 1 or 0,
		// and the status name. createFromParcel must read the same fields in this order, and these
		// bytes are the file format AudioCacheSaver stores.
		dest.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.status.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = new CacheItem();
				// The record is put into the map before its fields are read; it is the same
				// object, so filling it afterwards fills the map's entry. A status name unknown to
				// CacheStatus makes valueOf throw.
				map.items.put(source.readString(), item);
				item.path = source.readString();
				item.progress = source.readInt();
				item.downloaded = source.readInt() != 0;
				item.status = CacheStatus.valueOf(source.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
