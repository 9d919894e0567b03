/*
 * An IntentService that loads, expands and saves one podcast playlist in the background and
 * reports each outcome as a broadcast. LOAD reads a stored playlist through a PlaylistStore and
 * accepts it only if its timestamp is within the allowed age. EXPAND rebuilds the current playlist
 * with tracks from four string-array resources and can then save it. Every status change is
 * written to SharedPreferences, so other components can query progress through the static
 * readStatus helpers. The loaded or expanded playlist is kept in a static field that getCurrent
 * exposes. CANCEL is acted on in onStartCommand, on the caller's side, while queued work runs one
 * intent at a time in onHandleIntent.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27181_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file that holds the persisted status; readStatus opens the same file from
     * any context.
     */
    private static final String PREFS_NAME = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance; successful LOAD and EXPAND replace
     * it, and EXPAND reads it as its source.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrent()
    {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Only ever set to true, so once a CANCEL arrives, any LOAD or EXPAND handled later by this
     * same instance also reports cancellation.
     */
    private volatile boolean cancelRequested;

    /**
     * Published in a field so that CANCEL and onDestroy, running on the main thread, can mark the
     * active load or save as cancelled.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Podcast27181_PlaylistManager()
    {
        super("Podcast27181_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save that is under way is left to finish; any other running or pending store work is
        // marked cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null))
        {
            if (playlistStore.isRunning() || playlistStore.isPending())
            {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if (playlistBuilder != null)
        {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending())
            {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here, before the intent is queued, because onHandleIntent runs one
        // intent at a time and a cancel queued behind a long load would only be seen after it
        // ended; the intent is still passed on to super and is ignored when it reaches
        // onHandleIntent.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age is 86,400,000 ms, which is 24 hours.
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing filename gives an error broadcast with no filename extra, because
            // broadcastError only adds non-null values.
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMs);
            // Cancellation can come from the flag, the store or the builder; it is checked after
            // loading so a load stopped midway is reported as cancelled, not as missing.
            if (cancelRequested || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING; if
            // the store ended as failed without throwing, it stays LOADING. For example, a file
            // saved 25 hours ago with the default age limit ends as STALE.
            if (playlist == null)
            {
                final Intent messageIntent = new Intent();
                messageIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_STATUS, status.name());
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(messageIntent);
                return;
            }
            // The status stays FRESH as set in loadPlaylist.
            if (playlist != null)
            {
                final Intent messageIntent = new Intent();
                messageIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers calling getCurrent see the new
                // playlist.
                currentPlaylist = playlist;
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(messageIntent);
                return;
            }
        } 
        else 
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static playlist once, so a concurrent setPlaylist cannot swap the source
            // during the build.
            final Playlist src = currentPlaylist;
            if (src != null)
            {
                final String playlistId = src.id;
                // All four ids default to 0 when the extra is missing, and getStringArray needs a
                // real array resource id for each of them.
                final int trackSourcesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackNamesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                final Playlist expandedPlaylist;
                // A cancel that arrived before building is reported here, and the status it sets
                // keeps the check after the build from reporting it a second time.
                if (cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,src.id);
                    expandedPlaylist = null;
                } else if (src != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before the arrays are read, so a CANCEL arriving
                        // during the build can reach the builder.
                        playlistBuilder = new Playlist.PlaylistBuilder(src.id, src.title);
                        if (playlistBuilder != null)
                        {
                            final String[] sources = resources.getStringArray(trackSourcesArrayId);
                            final String[] names = resources.getStringArray(trackNamesArrayId);
                            final String[] descs = resources.getStringArray(trackDescriptionsArrayId);
                            final String[] types = resources.getStringArray(trackTypesArrayId);
                            // carry the remaining playlist properties over to the expanded playlist
                            final Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.description = src.description;
                            builder.imageUrl = src.imageUrl;
                            builder.author = src.author;
                            builder.link = src.link;
                            // The four arrays are passed in order as sources, names, descriptions
                            // and types.
                            expandedPlaylist = builder.addTracks(sources, names, descs, types).build();
                        } else 
                        {
                            expandedPlaylist = null;
                        }
                    } else 
                    {
                        expandedPlaylist = null;
                    }
                } else 
                {
                    expandedPlaylist = null;
                }

                if (status == PlaylistStatus.CANCELLED_EXPANDING)
                {
                    // already reported before building
                } else if ((playlistBuilder != null) && playlistBuilder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else if (expandedPlaylist != null)
                {
                    // The status becomes EXPANDED before the broadcast; a save that follows moves
                    // it on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null)
                    {
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, as in LOAD, so receivers that call
                        // getCurrent get the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(messageIntent);
                    }
                    if (save)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else
            {
                // With no current playlist, neither a filename nor an id is available, so the
                // error broadcast carries only the status.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            }
        } else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if it is null, or the filename is missing or
            // empty, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action))
        { /* ignored */
        }
    }

    /**
     * Receivers tell one failure from another by the status name, which is always included;
     * filename and id are added only when they are known.
     */
    private void broadcastError(String filename,String playlistId)
    {
        final Intent messageIntent = new Intent();
        messageIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null)
        {
            messageIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null)
        {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        sendBroadcast(messageIntent);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Reports the error before any store is created, so onDestroy and CANCEL see the previous
        // store, if any.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a CANCEL can mark the save as cancelled; onDestroy leaves it alone
        // while the status is SAVING.
        playlistStore = new Playlist.PlaylistStore(playlist);

        if (playlistStore == null)
        {
            return;
        }
        // Only IOException is caught, and it falls through to the error report below; a success
        // returns early so the two reports never both go out.
        try
        {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent messageIntent = new Intent();
            messageIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            messageIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(messageIntent);
            return;
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Returns a playlist only when the stored copy is fresh and returns null in every other case,
     * leaving the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist p = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before loading, so the time the load itself takes is not
                // counted in the file's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed store leaves the status as LOADING, and null is returned.
                if (!(playlistStore.isCancelled() || playlistStore.isFailed()))
                {
                    long ageMs = now - playlistStore.timestamp;
                    // A maxAgeMs of zero or less turns the check off; a timestamp in the future,
                    // which gives a negative age, counts as stale. Example: with maxAgeMs
                    // 86,400,000 and a file saved 90,000,000 ms ago, the age is over the limit, so
                    // the status is STALE and null is returned.
                    if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        p = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Uses commit, which writes synchronously, so a readStatus call from another component
        // made just after this sees the new value.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been written yet; otherwise it rebuilds the enum from the
     * stored name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY)))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a reference to
     * a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Broadcast actions sent by this service; each broadcast also carries CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.ERROR";

    /**
     * Intent actions this service handles; any other action is ignored.
     */
    static final String ACTION_LOAD = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL = "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both in incoming intents and in outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME";

    static final String EXTRA_STATUS = "com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
