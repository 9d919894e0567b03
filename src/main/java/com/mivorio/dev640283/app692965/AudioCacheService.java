/*
 * Wraps an audio cache index in an Android service: the CacheIndex methods pass straight through
 * to a wrapped cache object, while downloads, deletes, saves and loads are handed to other
 * services or tasks. Requests come in as onStartCommand actions or as direct calls from bound
 * clients. Results come back as broadcasts, which three inner receivers registered in onCreate
 * turn into status updates and AudioCache broadcasts of their own. Whenever the wrapped cache
 * reports a status change to its listener, the change goes out as a STATUS_CHANGE broadcast and to
 * the optional external listener. Switching cache files happens in order: requestCache saves the
 * loaded file first and keeps the new name pending, and the saver receiver starts the load once
 * that save finishes, is cancelled or fails.
 */
package com.mivorio.dev640283.app692965;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev640283.app692965.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheIndex {

	/**
	 * Name of the cache file whose contents back the cache field. It is set only when a LOADED
	 * broadcast matches loadingFileName. Empty means nothing has been loaded, so requestCache
	 * loads straight away instead of saving first.
	 */
	private String loadedFileName;
	/**
	 * Set by startSave and cleared by the saver receiver, onCreate and onDestroy.
	 */
	private boolean saving;
	/**
	 * Name passed to the save in flight. startSave skips a request for this same name, and the
	 * saver receiver ignores broadcasts for any other name. It starts out null, and equals(null)
	 * is false, so the first save always proceeds.
	 */
	private String savingFileName;
	private boolean loading;
	private String loadingFileName;
	/**
	 * File to load once the current save ends, whether it succeeds, is cancelled or fails. Empty
	 * means no load is waiting.
	 */
	private String pendingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * External observer that receives every status change in addition to the STATUS_CHANGE
	 * broadcast.
	 */
	private CacheIndex.Listener listener;

	/**
	 * Delegate for all CacheIndex calls. It is replaced outright when a LOADED broadcast arrives
	 * and set to null in onDestroy, which is why each delegating method checks for null and
	 * returns a default.
	 */
	private CacheIndex cache;
	/**
	 * Constructed with no Looper argument, so it binds to the Looper of the thread that creates
	 * the service.
	 */
	private final Handler handler;
	
	public AudioCacheService() {
		super();
		
		// Gives the delegating methods a working map even before onCreate runs. onCreate replaces
		// it only when it is null or AudioCacheMap.EMPTY.
		this.cache = new AudioCacheMap();
		this.loadedFileName = "";
		this.pendingFileName = "";
		this.handler = new Handler();
	}

	// implementation of CacheIndex
	
	@Override
	public final CacheItem getItem(String uri) {
		// After onDestroy this returns CacheItem.empty() rather than throwing.
		return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheIndex.Listener listener) {
		this.listener = listener;
	}

	/**
	 * Like the other setters below, this does nothing when cache is null, so updates that arrive
	 * after onDestroy are dropped.
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if (this.cache != null) {
			this.cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String uri, int progress,
			CacheStatus status) {

		if (this.cache != null) {
			this.cache.setProgressAndStatus(uri, progress, status);
		}
	}

	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(uri, status);
		}
	}
	
	@Override
	public final void setPath(String uri, String path) {
		if (this.cache != null) {
			this.cache.setPath(uri, path);
		}

	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (this.cache != null) {
			this.cache.setDownloaded(uri, downloaded);
		}

	}

	/**
	 * Returns true when the file is already on disk (ALREADY_IN_CACHE is broadcast) or when a
	 * download was handed to FileDownloader. It returns false for a null or empty uri, for a null
	 * cache, or when the file is not on disk and external storage is unavailable. With replace
	 * true, the cache check is skipped and the file is always fetched again.
	 */
	public final boolean download(String uri, boolean replace, boolean autoplay) {

		boolean result = false;

		if (this.cache != null && uri != null && uri.length() > 0) {
			// already in cache? Then no need to re-download, we already have it
			boolean alreadyCached = false;

			// The index entry alone is not enough. If isCached is true but the file has been
			// removed from disk, alreadyCached stays false and a new download is queued.
			if (!replace && this.cache.isCached(uri)) {
				File audioFilePath;
				String path = this.cache.getFilePath(uri);

				audioFilePath = new File(path);
				if (audioFilePath.exists()) {
					alreadyCached = true;
					
					this.cache.setStatus(uri,
							CacheItem.CacheStatus.READY);

					Intent mediaReadyIntent = new Intent();
					mediaReadyIntent
							.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
					mediaReadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mediaReadyIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", uri);
					mediaReadyIntent.putExtra("com.mivorio.dev640283.app692965.extra.TO_PATH", path);
					mediaReadyIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", autoplay);
					AudioCacheService.this.sendBroadcast(mediaReadyIntent);
					
					result = true;
				}
			}
			
			// Status is set to QUEUED here. It becomes DOWNLOADING only when the downloader
			// reports progress through FileDownloaderReceiver.
			if (!alreadyCached && StorageUtils.isExternalStorageAvailable()) {
				this.cache.setStatus(uri,
						CacheItem.CacheStatus.QUEUED);
				
				// make sure the cache folder exists
				File cacheFolder = new File(this.cache.getCacheDirectory());
				// The result of mkdirs is ignored. It also returns false when the folder already
				// exists, which is fine here.
				cacheFolder.mkdirs();
				
				String path = this.cache.generatePath(uri);
				this.cache.setPath(uri, path);

				Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloaderIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", uri);
				// TO_PATH is read back through getFilePath after setPath, so the downloader writes
				// to whatever path the cache now holds for this uri.
				downloaderIntent.putExtra("com.mivorio.dev640283.app692965.extra.TO_PATH", this.cache.getFilePath(uri));
				downloaderIntent.putExtra("com.mivorio.dev640283.app692965.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", autoplay);
				downloaderIntent.putExtra("com.mivorio.dev640283.app692965.extra.OVERWRITE", false);
				
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");

				downloaderIntent.putStringArrayListExtra(
						"com.mivorio.dev640283.app692965.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				
				this.startService(downloaderIntent);
				
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Generic error with an empty FILE extra. It is used when no specific message is available: a
	 * downloader error without a message, or a failed save or load.
	 */
	final void broadcastError() {
		Intent errIntent = new Intent();
		errIntent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra("com.mivorio.dev640283.app692965.extra.FILE", "");
		this.sendBroadcast(errIntent);
	}

	/**
	 * The status is sent as its enum name, so receivers can turn it back into a value with
	 * CacheStatus.valueOf.
	 */
	final void broadcastStatus(String fileName, CacheStatus status) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// pass extras along
		intent.putExtra("com.mivorio.dev640283.app692965.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev640283.app692965.extra.FILE", fileName);
		
		this.sendBroadcast(intent);
	}
	
	// implementation of CacheIndex
	
	@Override
	public final boolean contains(String uri) {
		// Defaults when cache is null: contains and isCached return false, getProgress returns -1,
		// getStatus returns NONE, and the string getters return an empty string.
		return this.cache != null ? this.cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return this.cache != null ? this.cache.isCached(uri) : false;
	}

	@Override
	public final int getProgress(String uri) {
		return this.cache != null ? this.cache.getProgress(uri) : -1;
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		return this.cache != null ? this.cache.getStatus(uri)
				: CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		return this.cache != null ? this.cache.getFilePath(uri) : "";
	}

	@Override
	public final String getName(String uri) {
		return this.cache != null ? this.cache.getName(uri) : "";
	}

	@Override
	public final String generatePath(String uri) {
		return this.cache != null ? this.cache.generatePath(uri) : "";
	}

	/**
	 * Ignores empty names, a null cache, and a name equal to the save in flight. The whole cache
	 * goes in as a Parcelable extra. The cast holds for every value the shown code assigns to
	 * cache. savingFileName is cleared only by a matching saver broadcast, so until one arrives,
	 * further saves under that name are skipped.
	 */
	final void startSave(String fileName) {
		if (fileName != null && fileName.length() > 0 && this.cache != null) {
			if (!fileName.equals(this.savingFileName)) {
				Intent saveIntent = new Intent(AudioCacheService.this,
						AudioCacheSaver.class);
				saveIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
				saveIntent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", fileName);

				this.saving = true;
				this.savingFileName = fileName;
				startService(saveIntent);
			}
		}
	}

	/**
	 * Mirrors startSave, keyed on loadingFileName. Loading a name that was pending also clears the
	 * pending name, so the saver receiver will not load it a second time.
	 */
	final void startLoad(String fileName) { 
		if (fileName != null && fileName.length() > 0 && this.cache != null) {
			if (!fileName.equals(this.loadingFileName)) {
				Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadIntent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", fileName);

				this.loading = true;
				this.loadingFileName = fileName;
				startService(loadIntent);

				if (fileName.equals(this.pendingFileName)) {
					this.pendingFileName = "";
				}
			}
		}
	}

	/**
	 * fileName must be non-null, or length() throws. Example: with loadedFileName empty, "b.dat"
	 * is loaded at once. With loadedFileName "a.dat", a request for "b.dat" stores "b.dat" as
	 * pending and saves "a.dat", and the saver receiver loads "b.dat" once that save ends. A
	 * request for "a.dat" itself only clears any pending name.
	 */
	public final void requestCache(String fileName) {
		if (fileName.length() > 0) {
			if (this.loadedFileName == null
					|| this.loadedFileName.length() == 0) {
				startLoad(fileName);
			} else {
				if (!fileName.equals(this.loadedFileName)) {
					this.pendingFileName = fileName;
					startSave(this.loadedFileName);
				} else {
					this.pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Only an item in DOWNLOADING gets a CANCEL action sent to FileDownloader. QUEUED items and
	 * every other status are left alone. The item moves to CANCELLED later, when the downloader
	 * broadcasts CANCELLED.
	 */
	public final void cancelDownload(String uri) {
		
		if (this.cache != null && uri != null && uri.length() > 0) {
			CacheStatus status = this.cache.getStatus(uri);
			
			if (status != CacheStatus.QUEUED) {
				if (status == CacheStatus.DOWNLOADING) {
					Intent downloaderIntent = new Intent("com.mivorio.dev640283.app692965.FileDownloader.action.CANCEL", null, getApplicationContext(),
							FileDownloader.class);
					downloaderIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", uri);
				
					this.startService(downloaderIntent);
				}
			}
		}
	}
	
	/**
	 * Returns true whenever storage is available and the uri is cached, even though the file is
	 * removed asynchronously and may fail to delete. The outcome arrives as a DELETED or ERROR
	 * broadcast. With an empty stored path nothing changes, yet the result is still true.
	 */
	public final boolean delete(String uri) {

		boolean result = false;

		if (this.cache != null && uri != null && uri.length() > 0
				&& StorageUtils.isExternalStorageAvailable()) {

			if (this.cache.isCached(uri)) {
				// Final copies so the anonymous listener can capture them.
				final String fileName = uri;
				
				String filePath = this.cache.getFilePath(uri);
				if (filePath != null && filePath.length() > 0) {
					final File fileToDelete = new File(filePath);
					if (fileToDelete.exists()) {
						final String thisPath = filePath;
						
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {

							@Override
							public void onResult(boolean result) {
								if (result) {
									// Goes through the service's own null-checked setters, because
									// the service may already be destroyed when the result
									// arrives. The item stays in the index as READY with
									// downloaded set to false.
									AudioCacheService.this.setDownloaded(fileName, false);
									AudioCacheService.this.setStatus(fileName, CacheStatus.READY);
									
									Intent deletedIntent = new Intent();
									deletedIntent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
									deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									deletedIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", fileName);
									deletedIntent.putExtra("com.mivorio.dev640283.app692965.extra.TO_PATH", thisPath);

									AudioCacheService.this.sendBroadcast(deletedIntent);
								} else {
									// The user-facing message is built from a string resource,
									// with the failed path filled in.
									String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, thisPath);

									Intent errIntent = new Intent();
									errIntent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
									errIntent.addCategory(Intent.CATEGORY_DEFAULT);
									errIntent.putExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE", errorMessage);
									errIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", fileName);
									AudioCacheService.this.sendBroadcast(errIntent);
								}
							}});
						
						task.execute(filePath);
					} else {
						this.cache.setDownloaded(fileName, false);
						// The file is already gone, so the entry is reset at once and nothing is
						// broadcast.
						this.cache.setStatus(fileName, CacheStatus.READY);	
					}
				}

				result = true;
			}
		}

		return result;
	}

    /**
     * Shared by the saver and loader receivers. It carries the affected cache file name in
     * FILENAME.
     */
    final void broadcastCancelled(String fileName) {
    	Intent errIntent = new Intent();
    	errIntent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
    	errIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errIntent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", fileName);
    	this.sendBroadcast(errIntent);
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {

		// A cache restored or left over on this instance is kept, unless it is the EMPTY
		// placeholder.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		// Every status change the cache reports goes out as a STATUS_CHANGE broadcast and then to
		// the external listener, if one is set.
		this.cache.setListener(new CacheIndex.Listener() {

			@Override
			public void onStatusChanged(
					String uri, CacheStatus status) {
				
				AudioCacheService.this.broadcastStatus(uri, status);
				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.onStatusChanged(uri, status);
				}
			}});
		
		// Each receiver is registered only while its field is null, so running onCreate again on
		// the same instance does not register it twice.
		if (downloaderReceiver == null) {

			IntentFilter downloaderFilter = new IntentFilter(
					"com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter
					.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter
					.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.mivorio.dev640283.app692965.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev640283.app692965.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev640283.app692965.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);

				// Clears any save state left from earlier, so that startSave is not blocked by a
				// stale name.
				this.saving = false;
				this.savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.mivorio.dev640283.app692965.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev640283.app692965.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev640283.app692965.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);

				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}

	/**
	 * On Android 13 (TIRAMISU) and later, the receivers are registered as not exported, so
	 * broadcasts sent by other apps do not reach them. Earlier versions take no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first, so the save started below will not have its outcome
	 * handled by this instance. That save runs after savingFileName is reset, so it is not skipped
	 * as a duplicate. It also has to run before cache is set to null, because startSave needs the
	 * cache. Detaching the listener stops the cache from calling back into this service.
	 */
	@Override
	public void onDestroy() {

		// unregister broadcast receivers
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;

			this.saving = false;
			this.savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			this.loading = false;
			this.loadingFileName = "";
		}

		// save current cache
		startSave(this.loadedFileName);

		// ensure we aren't referenced anymore
		if (this.cache != null) {
			this.cache.setListener(null);
		}
		this.cache = null;
	}

	/**
	 * START and SET_ITEM do nothing beyond making sure the service is running. START_NOT_STICKY
	 * tells the system not to recreate the service after it is killed, unless there are intents
	 * still to deliver.
	 */
	@Override
	public int onStartCommand(Intent intent, int i, int j) {

		// An intent with no action is ignored. A null intent is not handled here and would throw.
		final String action = intent.getAction() != null ? intent.getAction() : "";

		// start service
		if (action.equals("com.mivorio.dev640283.app692965.AudioCache.action.START")) {
		}

		// save cache
		else if (action.equals("com.mivorio.dev640283.app692965.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent
					.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
			// A missing or empty FILENAME falls back to the shared default cache file name.
			// LOAD_CACHE uses the same fallback.
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mivorio.dev640283.app692965_cache.dat";
			}

			startSave(fileName);
		}
		// load cache
		else if (action.equals("com.mivorio.dev640283.app692965.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent
					.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mivorio.dev640283.app692965_cache.dat";
			}

			startLoad(fileName);
		}
		// set item
		else if (action.equals("com.mivorio.dev640283.app692965.AudioCache.action.SET_ITEM")) {
		}

		// download file
		else if (action.equals("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
			boolean autoplay = intent.getBooleanExtra(
					"com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
			// The OVERWRITE extra becomes download's replace argument, so true forces a new fetch
			// even when the file is present.
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.OVERWRITE", false);

			download(uri, overwrite, autoplay);
		}

		// delete file
		else if (action.equals("com.mivorio.dev640283.app692965.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");

			// delete itself rejects a null or empty uri, so no check is needed here.
			delete(uri);
		}

		// return directive
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Turns FileDownloader broadcasts into cache status changes and AudioCache broadcasts. Uris
	 * that are not in the cache are ignored. It uses the cache field directly, so it depends on
	 * onDestroy unregistering it before cache becomes null.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// downloading
			if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (AudioCacheService.this.cache.contains(from)) {
						
						final String uri = from;
						final String path = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.TO_PATH");
						
						// The downloader's TO_PATH is forwarded as it is, not read from the cache.
						AudioCacheService.this.cache.setStatus(uri,
								CacheItem.CacheStatus.DOWNLOADING);
						
						// send message that downloading an item
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", uri);
						downloadingIntent.putExtra("com.mivorio.dev640283.app692965.extra.TO_PATH", path);
						AudioCacheService.this.sendBroadcast(downloadingIntent);
					}
				}
			}

			// downloaded
			if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (AudioCacheService.this.cache.contains(from)) {
						final String path = intent
								.getStringExtra("com.mivorio.dev640283.app692965.extra.TO_PATH");

						// The item is marked as downloaded before its status becomes DOWNLOADED.
						// AUTOPLAY is the flag download() passed to the downloader, now echoed
						// back.
						AudioCacheService.this.cache.setDownloaded(from, true);
						AudioCacheService.this.cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(
								"com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);

						// send message that downloaded an item
						Intent downloadedIntent = new Intent();
						downloadedIntent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
						downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadedIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", from);
						downloadedIntent.putExtra("com.mivorio.dev640283.app692965.extra.TO_PATH", path);
						downloadedIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", autoplay);
						AudioCacheService.this.sendBroadcast(downloadedIntent);
					}
				}
			}

			// cancelled
			else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent
						.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (AudioCacheService.this.cache.contains(from)) {
						// Only the status changes. No AudioCache broadcast is sent for a cancelled
						// download.
						AudioCacheService.this.cache.setStatus(from,
								CacheItem.CacheStatus.CANCELLED);
					}
				}
			}

			// error
			else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (AudioCacheService.this.cache.contains(uri)) {
						AudioCacheService.this.cache.setStatus(uri,
								CacheItem.CacheStatus.ERROR);

						// send message that the download failed
						String error = intent
								.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
						// The downloader's message is forwarded when present. Otherwise the
						// generic error with an empty FILE extra is sent.
						if (error != null && error.length() > 0) {
							Intent errIntent = new Intent();
							errIntent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
							errIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errIntent.putExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE", error);
							errIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", uri);
							AudioCacheService.this.sendBroadcast(errIntent);

						} else {
							AudioCacheService.this.broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts whose FILENAME matches savingFileName. SAVED, CANCELLED and ERROR
	 * all clear the save state and start any pending load, so switching files goes ahead even when
	 * the save fails. savingFileName is cleared before startLoad runs. The pending name is cleared
	 * afterwards as well, because startLoad leaves it alone when it skips a name that is already
	 * loading.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// cache saved
			if ("com.mivorio.dev640283.app692965.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");

				if (from != null && from.equals(AudioCacheService.this.savingFileName)) {
					
					// send message that the cache was saved
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME",
							from);
					AudioCacheService.this.sendBroadcast(savedIntent);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}

			} else if ("com.mivorio.dev640283.app692965.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");

				if (from != null && from.equals(AudioCacheService.this.savingFileName)) {
					// send message that saving was cancelled
					AudioCacheService.this.broadcastCancelled(from);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {

						AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String from = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");

				if (from != null && from.equals(AudioCacheService.this.savingFileName)) {
					// send message that saving failed
					AudioCacheService.this.broadcastError();

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this.startLoad(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts whose FILENAME matches loadingFileName. CANCELLED and ERROR leave
	 * loadedFileName and cache untouched, so the previous cache stays in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		public AudioCacheLoaderReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// cache loaded
			if ("com.mivorio.dev640283.app692965.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");

				if (from != null && from.equals(AudioCacheService.this.loadingFileName)) {

					AudioCacheService.this.loadedFileName = from;

					// The parcelled map replaces the live cache outright, and any entries held
					// before are dropped.
					AudioCacheService.this.cache = (AudioCacheMap) intent
							.getParcelableExtra("com.mivorio.dev640283.app692965.extra.AUDIO_CACHE");
					if (from.equals(AudioCacheService.this.pendingFileName)) {
						AudioCacheService.this.pendingFileName = "";
					}
					
					// start listening to cache
					AudioCacheService.this.cache.setListener(new CacheIndex.Listener() {

						@Override
						public void onStatusChanged(String uri,
								CacheStatus status) {
							
							AudioCacheService.this.broadcastStatus(uri, status);
							if (AudioCacheService.this.listener != null) {
								AudioCacheService.this.listener.onStatusChanged(uri, status);
							}
							
						}});

					// send message that the cache was loaded
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME",
							from);
					AudioCacheService.this.sendBroadcast(loadedIntent);

					// Load state is cleared last, after LOADED has been broadcast. Until then, a
					// repeat load of the same name is skipped.
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}

			} else if ("com.mivorio.dev640283.app692965.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");

				if (from != null && from.equals(AudioCacheService.this.loadingFileName)) {

					// send message that loading was cancelled
					AudioCacheService.this.broadcastCancelled(from);

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String from = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");

				if (from != null && from.equals(AudioCacheService.this.loadingFileName)) {
					// send message that loading failed
					AudioCacheService.this.broadcastError();

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}
}
