package com.mivorio.dev640283.app692965;

import android.content.Context;

/**
 * One uri's entry in the audio cache index.
 */
public class CacheItem {

	/**
	 * Sent by name in STATUS_CHANGE broadcasts and read back with valueOf.
	 */
	public enum CacheStatus {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		public CharSequence getLabel(Context context) {
			return context.getText(this.labelId);
		}
	}

	private static final CacheItem EMPTY = new CacheItem();

	public String path = "";
	public int progress;
	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;

	/**
	 * The shared item with status NONE, for a uri that has no entry.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
