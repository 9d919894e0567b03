/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Load reads a stored playlist, rejects it if it is older
 * than a maximum age, and publishes it as the shared static playlist. Expand rebuilds that shared
 * playlist with tracks from four resource string arrays and can then save it; save writes the
 * shared playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can read progress through the static getStatus helpers. A
 * cancel intent is caught in onStartCommand on the main thread, before it is queued, so it can
 * stop work that is already running.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27182_PlaylistManager extends IntentService {

	/**
	 * Actions accepted by onHandleIntent; CANCEL does its work in onStartCommand instead.
	 */
	static final String ACTION_LOAD			= "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND		= "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE			= "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL		= "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.action.CANCEL";
	
	/**
	 * Extras read from request intents and written into result broadcasts; the four RES_ID extras
	 * carry ids of string-array resources used by expand.
	 */
	static final String EXTRA_FILENAME 					= "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS 		= "com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS					= "com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID				= "com.mivorio.dev640283.app692965.PlaylistManager.extra.PLAYLIST_ID";
	 
	/**
	 * Result broadcasts, all sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus whichever
	 * of filename or playlist id the caller knows.
	 */
	static final String BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR					= "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Key under which setStatus stores the status enum's name in the private preferences file.
	 */
	static final String PREF_KEY_STATUS 			= "STATUS";

	/**
	 * Used when a load request has no max-age extra: 86,400,000 ms. A value of 0 or less in the
	 * extra turns the staleness check off.
	 */
	private static final long DEF_MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60L * 60L * 24L;		// 24 hours
	private static final String PREFS_FILENAME = "com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager";

	/**
	 * Last status set by this instance; setStatus persists the same value, and error and
	 * not-loaded broadcasts include it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent and never cleared in this class, so later load and expand requests on
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Shared by all callers: load and expand replace it, save writes it, and setPlaylist lets
	 * other code set it directly.
	 */
	private static Playlist currentPlaylist;

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	public Podcast27182_PlaylistManager() {
		super("Podcast27182_PlaylistManager");
	}

	/**
	 * Returns the stored playlist only when the store is neither cancelled, failed nor stale.
	 * Otherwise it returns null, recording STALE, NOT_FOUND or ERROR_LOADING; a cancelled or
	 * failed store leaves the status untouched.
	 */
	private Playlist loadFromFile(String inFilename, long maxPlaylistAgeMillisecs) { 

		Playlist retVal = null;
		
		// Attempt to load the playlist
		store = new Playlist.PlaylistStore(); 
		if (store != null) {
			try {
				// The age is measured from the moment the load starts.
				long nowMillisecs = System.currentTimeMillis();
				
				store.load(this, inFilename);
				
				if (store.isCancelled() || store.isFailed()) {
					// The store was cancelled or aborted, so we won't bother trying to load
				}
				else {
					// Check that the store isn't stale
					long ageMillisecs = nowMillisecs - store.timestamp;
					// Example with the 24-hour default of 86,400,000 ms: a store stamped 25 hours
					// ago gives an age of 90,000,000 ms and is stale. A timestamp in the future
					// gives a negative age and is also treated as stale.
					if (maxPlaylistAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxPlaylistAgeMillisecs)) {
						// Playlist has gone stale. :(
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Get the playlist from the store
						retVal = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) { 
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND); 
			}
			catch (IOException e) { 
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}

		return retVal;
	}
	
	///////////////////////////////////////////////
	// Static accessors											
	
	static PlaylistStatus getStatus(ContextWrapper inContext) {
		// Stays UNKNOWN when the status key has never been written.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = inContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null	&&
			prefs.contains(PREF_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name;
			// setStatus only ever writes enum names.
			retVal = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retVal;
	}
	
	///////////////////////////////////////////////
	// Static mutator													
	
	static void setPlaylist(Playlist inPlaylist) {
		// Replaces the shared playlist with no status change and no broadcast.
		currentPlaylist = inPlaylist;
	}
	
	//////////////////////////////////////
	// Private methods

	private void savePlaylistFile(Playlist inPlaylist, String inFilename) {
		// Stays true unless both the save and its broadcast complete. A null playlist, a null or
		// empty filename, or an IOException therefore ends in ERROR_SAVING and an error broadcast
		// carrying the filename, which may be null.
		boolean warn = true;

		if (inPlaylist != null &&
			inFilename != null &&
			!"".equals(inFilename)) {

			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(inPlaylist);
			if (store != null) {
				try {
					// Tell the store to write the playlist to the file
					store.save(this, inFilename);

					// Success
					setStatus(PlaylistStatus.SAVED);

					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					playlistSavedIntent.putExtra(EXTRA_FILENAME, inFilename);
					
					sendBroadcast(playlistSavedIntent);
					
					warn = false;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (warn) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFilename, null);
		}
	}

	private void setStatus(PlaylistStatus inStatus) {
		// The field and the preference are updated together; commit writes synchronously on the
		// calling thread.
		status = inStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_KEY_STATUS, inStatus.name());
				ed.commit();
			}
		}
	}

	/////////////////////////////////////////
	// Private methods				END
	
	/////////////////////////////////////
	// Private convenience methods		
	
	private void broadcastError(String inFilename, String inListId) {
		// Something went horribly wrong! Abort!!!
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so each caller sets the failure status just before
		// calling, as every call here does.
		errorIntent.putExtra(Podcast27182_PlaylistManager.EXTRA_STATUS, status.name());
		if (inFilename != null) {
			errorIntent.putExtra(Podcast27182_PlaylistManager.EXTRA_FILENAME, inFilename);
		}
		if (inListId != null) {
			errorIntent.putExtra(Podcast27182_PlaylistManager.EXTRA_PLAYLIST_ID, inListId);
		}
		sendBroadcast(errorIntent);
	}

	/////////////////////////////////////
	// Private convenience methods END	

	/////////////////////////////////////
	// Convenience methods				
	
	static boolean isExpanding(ContextWrapper inContext) {
		return (getStatus(inContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper inContext) {
		PlaylistStatus status = getStatus(inContext);
		// EXPANDING counts as loading here, and isSaving counts it as saving too, matching an
		// expand request that can end with a save.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper inContext) {
		PlaylistStatus status = getStatus(inContext);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/////////////////////////////////////
	// Convenience methods		END	
	
	/////////////////////////////////////
	// Inherited methods		 					
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel if we're still working
		if (status != PlaylistStatus.SAVING &&
			store != null &&
			(store.isRunning() || 
			 store.isPending())) {
			// A store whose status is SAVING is not marked cancelled, so destroying the service
			// does not flag a write in progress.
			store.state = Playlist.PlaylistStore.State.CANCELLED;
		}

		if (builder != null && 
			(builder.isPending() || builder.isRunning())) {
			// Stops a builder from an expand request that is still pending or running.
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time, after onStartCommand
	 * has already seen the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING remains the status if the store fails without throwing.
				setStatus(PlaylistStatus.LOADING);
				
				// Pull out the filename and max playlist age
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename == null ||
					"".equals(filename)) {
					// Pants!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// That's ok
					Playlist tempPlaylist = loadFromFile(filename, maxPlaylistAgeMillisecs);
					
					// Checked after the load returns. A cancel intent during loading, a store
					// cancelled by onStartCommand or onDestroy, or a builder left cancelled by an
					// earlier expand all report CANCELLED_LOADING and discard the result.
					if (cancelRequested 				||
						(store 	   != null && store.isCancelled()) 	||
						(builder != null && builder.isCancelled())) {
						
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (tempPlaylist != null) {
						// Send a broadcast to say the playlist has been loaded
						if (tempPlaylist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Assigned before the broadcast, so receivers calling
							// getPlaylist get the new playlist.
							currentPlaylist = tempPlaylist;
							
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the store failed without an exception.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot of the shared playlist; a null shared playlist goes to
				// ERROR_EXPANDING with neither a filename nor an id.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistTitle = null;
				
				if (playlistToExpand != null) {
					// Holds the playlist id, which error broadcasts send as EXTRA_PLAYLIST_ID.
					playlistTitle = playlistToExpand.id;
					
					// Each missing resource-id extra defaults to 0.
					int files 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// A null filename passes this test, so a save can be requested with no
					// filename; savePlaylistFile then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel received before expansion starts skips the build entirely.
					boolean cancelledBeforeExpand = cancelRequested;
					if (cancelledBeforeExpand) {
						// Pants!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null) {
						String[] fileElements 			= null;
						String[] titleElements 			= null;
						String[] descriptionElements 	= null;
						String[] trackTypeElements 		= null;
						
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the old id and title and copies description,
							// image URL, author and link; only the tracks come from the four
							// resource arrays.
							builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (builder != null) {
								fileElements 		 = resources.getStringArray(files);
								titleElements 		 = resources.getStringArray(titles);
								descriptionElements  = resources.getStringArray(descriptions);
								trackTypeElements	 = resources.getStringArray(trackTypes);
								
								builder.description = playlistToExpand.description;
								builder.imageUrl = playlistToExpand.imageUrl;
								builder.author = playlistToExpand.author;
								builder.link = playlistToExpand.link;
								expandedPlaylist = builder.addTracks(fileElements, titleElements, descriptionElements, trackTypeElements).build();
							}
						}
					}
					
					// Outcomes in priority order: a cancel before the build (already reported), a
					// builder cancelled during the build even if it returned a playlist, a built
					// playlist, and otherwise ERROR_EXPANDING.
					if (cancelledBeforeExpand) {
						// Already reported as cancelled above
					}
					else if (builder != null &&  
						builder.isCancelled()) {
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTitle); 
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast so receivers calling getPlaylist see
							// the expanded playlist; the optional save runs only after the
							// broadcast is sent.
							currentPlaylist = expandedPlaylist;
							
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(playlistLoadedIntent);
						}
						
						if (saveAfterExpanding == true) {
							// Save the expanded playlist
							savePlaylistFile(expandedPlaylist, filename);
						}
					}
					else {
						// Something went horribly wrong! Abort!!!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistTitle);
					}
				}
				else {
					// Something went horribly wrong! Abort!!!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylistFile sets SAVING again and turns a null shared playlist or filename
				// into ERROR_SAVING.
				savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when an intent arrives, before it is queued, so a cancel takes
	 * effect while onHandleIntent is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			
			// Cancel the store
			if (store != null) {
				store.state = Playlist.PlaylistStore.State.CANCELLED;
			}

			// Cancel the builder
			if (builder != null) {
				builder.cancel();
			}

			// Stop!
			stopSelf();
		}
		
		// Every intent, cancel included, is still passed on and queued; a queued cancel does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/////////////////////////////////////
	// Inherited methods		 	END	

}
