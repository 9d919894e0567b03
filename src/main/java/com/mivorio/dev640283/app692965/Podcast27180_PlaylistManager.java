/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. Each job records a
 * PlaylistStatus in a private SharedPreferences file, which the static query methods read, and
 * reports its outcome with a broadcast intent. The loaded or expanded playlist is kept in a static
 * field that other classes read through getCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it sets a flag and cancels the active store or builder,
 * so a running job sees the cancel when it finishes.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27180_PlaylistManager extends IntentService 
{
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile. It holds the store of the most recent load or save so that store can be
	 * cancelled.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so once it is set, every
	 * later LOAD or EXPAND handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status. broadcastError sends it and onDestroy checks it, while
	 * setStatus also persists it for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with the rest of the process.
	 * LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	
	
	public Podcast27180_PlaylistManager() 
	{
		super("Podcast27180_PlaylistManager");
	}

	
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Returns the playlist only when the file loads and is fresh; otherwise it returns null and
	 * leaves the reason in the status. With the default max age of 86,400,000 ms (24 h), a file
	 * stamped 25 h ago gives elapsed 90,000,000, which is over the limit, so the result is STALE
	 * and null. A maxAgeMillisecs of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		final long now;
		
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null)
		{
			try 
			{
				// The time is taken before load, so the load's own duration does not count toward
				// the file's age.
				now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				// A cancelled or failed load sets no status here, so the caller's LOADING status
				// remains.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					final long lastModified = playlistFile.timestamp; 
					final long elapsed = now - lastModified;
					
					if ((maxAgeMillisecs > 0) && (elapsed < 0 || elapsed > maxAgeMillisecs))
					{
						// File is stale, or its timestamp lies in the future.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Playlist is fresh.
						playlist = playlistFile.getPlaylist(this);
				
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	/**
	 * Reads the status persisted by setStatus, so any component with a ContextWrapper can query it
	 * without binding, and gets UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException for a string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains("STATUS"))
			{
				String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}


	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;		
	}


	/**
	 * Needs a non-null playlist and a non-empty filename. When either is missing, or when save
	 * throws IOException, it ends with ERROR_SAVING and an error broadcast carrying the filename;
	 * on success it sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistStore(playlist);		
			if (playlistFile != null)
			{
				try 
				{
					playlistFile.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast intent to signal that playlist is saved.
					final Intent suceededIntent = new Intent();
					suceededIntent.setAction("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_SAVED");
					suceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
					suceededIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(suceededIntent);
					
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}


	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		
		final SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}


	/**
	 * Sends the current status field, so callers must call setStatus with the error state first.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		// Broadcast error information.
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			errorIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(errorIntent);
	}


	/**
	 * These checks read the persisted status, so they reflect the last value written by any
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy()
	{
		// The store is cancelled only when no save is in progress, while the builder is cancelled
		// either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.action.LOAD".equals(action)) 
			{
				// Set first so that isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME");
				// The default max age is 24 hours in milliseconds: 24 × 60 × 60 × 1000 =
				// 86,400,000.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						(24 * 60 * 60 * 1000));
				
				if (filename != null && !"".equals(filename))
				{
					// Read existing file.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Any of three conditions turns the load into CANCELLED_LOADING: the CANCEL
					// flag, a cancelled store, or an expander left cancelled by an earlier EXPAND.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) 
					{
						if (playlist != null) 
						{
							if (playlist != null)
							{
								// Broadcast intent to signal that playlist is loaded.
								final Intent playlistIntent = new Intent();
								playlistIntent.setAction("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								
								playlistIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", filename);
								
								sendBroadcast(playlistIntent);
							}
						}
						else
						{
							// Broadcast intent to signal that playlist could not be loaded.
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS", status.name());
							playlistIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);		
					}
				}
				else
				{
					// A null or empty filename skips loading, and a null filename is left out of
					// the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);		
				}
			} 
			else if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist left by an earlier LOAD or by setCurrentPlaylist.
				// With none, it ends with ERROR_EXPANDING and an error broadcast that has no
				// filename or id.
				final Playlist collapsed = currentPlaylist;
				
				if (collapsed != null) 
				{
					final String collapsedPlaylistId = collapsed.id;
					// Each id defaults to 0 when its extra is missing, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int trackUrisResId = intent.getIntExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist = null;
					
					if (!cancelled)
					{
						// Expand tracks.
						if (collapsed != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistBuilder(collapsed.id, collapsed.title);
								if (playlistExpander != null) 
								{
									final String[] trackUris = resources.getStringArray(trackUrisResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
																
									// The builder gets the id and title through its constructor,
									// and these lines carry over the rest, so the expanded
									// playlist keeps the collapsed one's modes, description and
									// kind.
									playlistExpander.repeatMode = collapsed.repeatMode;
									playlistExpander.shuffleMode = collapsed.shuffleMode;
									playlistExpander.description = collapsed.description;
									playlistExpander.kind = collapsed.kind;
									playlist = playlistExpander.addTracks(trackUris, titles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsed.id);		
						return;
					}
					
					// Catches a cancel that arrived from onStartCommand or onDestroy while the
					// tracks were being built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistId);		
					}
					else
					{
						if (playlist != null) 
						{
							setStatus(PlaylistStatus.EXPANDED);
		
							if (playlist != null)
							{
								// Broadcast intent to signal that playlist is expanded.
								final Intent playlistIntent = new Intent();
								playlistIntent.setAction("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaced before the broadcast, so receivers that call
								// getCurrentPlaylist get the expanded playlist.
								currentPlaylist = playlist;
								
								playlistIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(playlistIntent);
							}
							
							if (saveAfterExpanding) 
							{
								// savePlaylist moves the status on from EXPANDED to SAVING, then
								// to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);								
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, collapsedPlaylistId);
						}
					}	
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again when its inputs are valid; invalid inputs go
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}


	/**
	 * IntentService queues intents and handles them one at a time on its worker thread, so a
	 * CANCEL sent to onHandleIntent would wait behind the job it is meant to stop; it is acted on
	 * here, on the main thread, instead. The intent is still passed to super and reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
	
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// stopSelf ends the service, which also runs onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
