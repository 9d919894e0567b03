package com.mivorio.dev640283.app692965;

import com.mivorio.dev640283.app692965.CacheItem.CacheStatus;

/**
 * The audio cache's index: per uri, the cached file's path, whether it is downloaded, its status
 * and the saved play position (progress).
 */
public interface CacheIndex {

	public interface Listener {
		public void onStatusChanged(String uri, CacheStatus status);
	}

	public CacheItem getItem(String uri);

	public String getCacheDirectory();

	public void setListener(CacheIndex.Listener listener);

	public void setProgress(String uri, int progress);

	public void setProgressAndStatus(String uri, int progress, CacheStatus status);

	public void setStatus(String uri, CacheStatus status);

	public void setPath(String uri, String path);

	public void setDownloaded(String uri, boolean downloaded);

	public boolean contains(String uri);

	/**
	 * True when the uri's file is downloaded.
	 */
	public boolean isCached(String uri);

	/**
	 * The saved play position, or -1 for a uri not in the index.
	 */
	public int getProgress(String uri);

	public CacheStatus getStatus(String uri);

	public String getFilePath(String uri);

	public String getName(String uri);

	/**
	 * A path in the cache directory for the uri's file.
	 */
	public String generatePath(String uri);
}
