/*
 * Runs playlist load, expand, save and cancel requests that arrive as intents, and reports each
 * outcome with a broadcast carrying the filename, the playlist id or the status name. Work runs on
 * the IntentService worker thread one intent at a time, while cancel requests are acted on at once
 * in onStartCommand on the main thread, so the shared fields are volatile. Status lives in an
 * instance field and is also committed to private shared preferences, so the static readStatus and
 * isExpanding helpers can query it from any context. The loaded or expanded playlist is kept in a
 * static field that outlives the service instance, and SAVE writes out whatever that field holds.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27184_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Default age limit for ACTION_LOAD when the intent has no EXTRA_MAX_AGE: 24 * 60 * 60 * 1000
	 * = 86400000.
	 */
	private static final long MAX_PLAYLIST_AGE = 86400000; // 24 hrs (in ms.)
    private static final String PREFS_NAME = "com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static so the playlist survives the service being destroyed between intents; a later EXPAND
     * or SAVE reads it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. Nothing in this
     * class sets it back to false, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store or builder that is in progress, so that cancel and onDestroy can reach it
     * from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistFile = null;
    private volatile Playlist.PlaylistBuilder expander = null;

	public Podcast27184_PlaylistManager( ) {
		super( "Podcast27184_PlaylistManager" );
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getPlaylist( ) {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been persisted yet. valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(
		final ContextWrapper cw
	) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if(
			prefs != null &&
			prefs.contains( KEY_STATUS )
		) {
			final String statusStr = prefs.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name( ) );
			result = PlaylistStatus.valueOf( statusStr );
		}
		return result;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setPlaylist(
		final Playlist playlist
	) {
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void set_status(
		final PlaylistStatus newStatus
	) {
		// Update instance var
		status = newStatus;

		// Update persisted field
		final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if( prefs != null ) {
			final SharedPreferences.Editor prefsEditor = prefs.edit( );
			if( prefsEditor != null ) {
				prefsEditor.putString( KEY_STATUS, newStatus.name( ) );
				prefsEditor.commit( );
			}
		}
	}

	/**
	 * Loads playlist from a file if it was saved within the given age limit.
	 *
	 * @param filename Name of file to read from.
	 * @param maxPlaylistAge Max. age (in ms.).
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxPlaylistAge
	) {
		// If the store ends up cancelled or failed without throwing, no status is set here: it
		// stays at LOADING and null is returned.
		Playlist result = null;
		playlistFile = new Playlist.PlaylistStore( );
		if( playlistFile != null ) {
			try {
				// The clock is read before the load, so the time the load takes does not count
				// toward the playlist's age.
				final long timeNow = System.currentTimeMillis( );
				playlistFile.load( this, filename );
				if(
					!playlistFile.isCancelled( ) &&
					!playlistFile.isFailed( )
				) {
					// A maxPlaylistAge of 0 or less turns the age check off. A negative age means
					// the saved timestamp lies ahead of the clock, and that is treated as stale
					// too. Example: with a limit of 86400000 and a file saved 90000000 ms ago, the
					// result is STALE and null.
					final long playlistAge = timeNow - playlistFile.timestamp;
					if(
						maxPlaylistAge > 0 &&
						( playlistAge < 0 || playlistAge > maxPlaylistAge )
					) {
						set_status( PlaylistStatus.STALE );
					} else {
						result = playlistFile.getPlaylist( this );
						set_status( PlaylistStatus.FRESH );
					}
				}
			} catch( final FileNotFoundException e ) {
				set_status( PlaylistStatus.NOT_FOUND );
			} catch( final IOException e ) {
				e.printStackTrace( );
				set_status( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	/**
	 * Saves a playlist to a file.
	 *
	 * @param playlist Playlist to save.
	 * @param filename Filename to save to.
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String filename
	) {
		// Stays true unless the write succeeds, so a null playlist, a null or empty filename, or
		// an IOException all end in ERROR_SAVING plus an error broadcast.
		boolean broadcastError = true;
		if(
			playlist != null &&
			filename != null &&
			!"".equals( filename )
		) {
			set_status( PlaylistStatus.SAVING );
			playlistFile = new Playlist.PlaylistStore( playlist );
			if( playlistFile != null ) {
				try {
					playlistFile.save( this, filename );
					broadcastError = false;
					set_status( PlaylistStatus.SAVED );
					final Intent intent = new Intent( );
					intent.setAction( BROADCAST_PLAYLIST_SAVED );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( intent );
				} catch( final IOException e ) {
					e.printStackTrace( );
				}
			}
		}
		if( broadcastError ) {
			set_status( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Broadcasts an error with the current status.
	 *
	 * @param filename Filename to include in message.
	 * @param playlistId ID of playlist to include in message.
	 */
	private void broadcastError(
		final String filename,
		final String playlistId
	) {
		// The broadcast carries whatever status holds now, so callers set the failure status
		// before calling this.
		final Intent intent = new Intent( );
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name( ) );
		if( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		sendBroadcast( intent );
	}

	/**
	 * Indicates if the service is expanding a playlist.
	 */
	static boolean isExpanding(
		final ContextWrapper cw
	) {
		// Reads the persisted status rather than the instance field, so it works without a
		// reference to the running service.
		final PlaylistStatus status = readStatus( cw );
		return( status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Indicates if the service is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(
		final ContextWrapper cw
	) {
		final PlaylistStatus status = readStatus( cw );
		return(
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
		);
	}

	/**
	 * Indicates if the service is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(
		final ContextWrapper cw
	) {
		final PlaylistStatus status = readStatus( cw );
		return(
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy( ) {
		// Cancel any ongoing operations
		if(
			status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(
				playlistFile.isRunning( ) ||
				playlistFile.isPending( )
			)
		) {
			playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if(
			expander != null &&
			(
				expander.isRunning( ) ||
				expander.isPending( )
			)
		) {
			expander.cancel( );
		}
		super.onDestroy( );
	}

	@Override
	public int onStartCommand(
		final Intent _intent,
		final int flags,
		final int startId
	) {
		// Check for Cancel action
		if(
			_intent != null &&
			ACTION_CANCEL.equals( _intent.getAction( ) )
		) {
			cancelled = true;
			if( playlistFile != null ) {
				playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if( expander != null ) {
				expander.cancel( );
			}
			// Actually stop the service.
			stopSelf( );
		}
		return super.onStartCommand( _intent, flags, startId );
	}

	@Override
	protected void onHandleIntent(
		final Intent _intent
	) {
		if( _intent != null ) {
			final String action = _intent.getAction( );
			if( ACTION_LOAD.equals( action ) ) {
				set_status( PlaylistStatus.LOADING );
				final String filename =
					_intent.getStringExtra( EXTRA_FILENAME );
				final long maxAgeInMS =
					_intent.getLongExtra( EXTRA_MAX_AGE, MAX_PLAYLIST_AGE );
				if(
					filename != null &&
					!"".equals( filename )
				) {
					final Playlist playlist = loadPlaylist( filename, maxAgeInMS );
					// Cancellation can come from the flag or from the store; the expander check
					// covers an expand that was cancelled earlier on this same instance.
					final boolean wasCancelled = cancelled
						|| ( playlistFile != null && playlistFile.isCancelled( ) )
						|| ( expander != null && expander.isCancelled( ) );
					if( !wasCancelled ) {
						if( playlist != null ) {
							if( playlist != null ) {
								final Intent intent = new Intent( );
								intent.setAction( BROADCAST_PLAYLIST_LOADED );
								intent.addCategory( Intent.CATEGORY_DEFAULT );
								setPlaylist( playlist );
								intent.putExtra( EXTRA_FILENAME, filename );
								sendBroadcast( intent );
							}
						} else {
							// The status sent here explains why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the store was cancelled or failed
							// without an exception.
							final Intent intent = new Intent( );
							intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							intent.addCategory( Intent.CATEGORY_DEFAULT );
							intent.putExtra( EXTRA_STATUS, status.name( ) );
							intent.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( intent );
						}
					} else {
						set_status( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				} else {
					// A missing or empty filename fails at once without touching storage.
					set_status( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if( ACTION_EXPAND.equals( action ) ) {
				set_status( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				// This local copy hides the static field for the rest of this branch.
				final Playlist currentPlaylist = Podcast27184_PlaylistManager.getPlaylist( );
				String playlistIdForBroadcast = null;
				if( currentPlaylist != null ) {
					playlistIdForBroadcast = currentPlaylist.id;
					// Each resource id defaults to 0 when the extra is absent; 0 is not a valid
					// resource id, so getStringArray would throw Resources.NotFoundException.
					final int filesResId =
						_intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId =
						_intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId =
						_intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId =
						_intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename =
						_intent.getStringExtra( EXTRA_FILENAME );
					// "".equals(null) is false, so a missing filename with the flag set still
					// leads to a save attempt, which savePlaylist reports as ERROR_SAVING.
					final boolean saveAfterExpand =
						!"".equals( filename ) &&
						_intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false
						);
					// The flag is checked once before the build starts; a cancel that arrives
					// during the build is caught afterwards through the expander.
					if( cancelled ) {
						// Cancelled expansion -- broadcast error
						set_status( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						return;
					} else if( currentPlaylist != null ) {
						final Resources res = getResources( );
						if( res != null ) {
							// The builder takes the id and title, copies the other metadata from
							// the current playlist, and adds tracks from four resource arrays.
							expander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );
							if( expander != null ) {
								final String[] filesArray = res.getStringArray( filesResId );
								final String[] titlesArray = res.getStringArray( titlesResId );
								final String[] descriptionsArray = res.getStringArray( descriptionsResId );
								final String[] trackTypesArray = res.getStringArray( trackTypesResId );
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								playlist =
									expander.
										addTracks(
											filesArray,
											titlesArray,
											descriptionsArray,
											trackTypesArray
									).
									build( );
							}
						}
					}
					// Checked after build() so that a cancel from the main thread during the build
					// is reported as CANCELLED_EXPANDING, not as success.
					if( expander != null && expander.isCancelled( ) ) {
						set_status( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistIdForBroadcast );
					} else if( playlist != null ) {
						set_status( PlaylistStatus.EXPANDED );
						if( playlist != null ) {
							final Intent intent = new Intent( );
							intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							intent.addCategory( Intent.CATEGORY_DEFAULT );
							// The static playlist is replaced before the broadcast, so receivers
							// that call getPlaylist get the expanded version.
							setPlaylist( playlist );
							intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							sendBroadcast( intent );
						}
						// The EXPANDED broadcast goes out first; the save then sends its own SAVED
						// or error broadcast.
						if( saveAfterExpand ) {
							savePlaylist( playlist, filename );
						}
					} else {
						set_status( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistIdForBroadcast );
					}
				} else {
					set_status( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if( ACTION_SAVE.equals( action ) ) {
				set_status( PlaylistStatus.SAVING );
				final String filename =
					_intent.getStringExtra( EXTRA_FILENAME );
				// Saves the static playlist; if none has been loaded or expanded yet, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			} else if( ACTION_CANCEL.equals( action ) ) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
