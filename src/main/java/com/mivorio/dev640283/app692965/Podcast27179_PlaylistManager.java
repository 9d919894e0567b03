/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent picks the work by intent action. LOAD reads a
 * file through PlaylistStore and, if it is fresh, makes it the static current playlist. EXPAND
 * builds a new playlist from the current one plus four string-array resources named in the intent,
 * and can then save it. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in shared preferences, so the static helpers can read it from any
 * ContextWrapper. CANCEL is caught in onStartCommand so that it reaches the store or builder while
 * other work is running.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27179_PlaylistManager extends IntentService {
    /**
     * Static so that other components read it through getCurrentPlaylist. It is replaced by a successful
     * LOAD or EXPAND, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * uses this on the worker thread.
     */
    private volatile Playlist.PlaylistStore serializer;
    /**
     * Builder of the latest EXPAND; it stays set after the expansion ends.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; no method in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Latest status. broadcastError copies it into the STATUS extra, so callers set the status
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast27179_PlaylistManager() {
        super("Podcast27179_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Loads the playlist stored in the given file; returns null if it is missing, too old,
    // cancelled or could not be read.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        serializer = new Playlist.PlaylistStore();
        if (serializer != null) {
            try {
                // The time is taken before the load, so the age is measured from when the call
                // began.
                long now = System.currentTimeMillis();
                serializer.load(this, filename);
                // If the store is cancelled or fails without throwing, the status stays as the
                // caller left it (LOADING in onHandleIntent) and null is returned.
                if (!serializer.isCancelled() && !serializer.isFailed()) {
                    long age = now - serializer.timestamp;
                    // A maxAgeMillis of 0 or less turns off the age check. Example: with a limit
                    // of 86400000 and a timestamp 90000000 ms old, the file is STALE and null is
                    // returned. A timestamp in the future, which gives a negative age, is also
                    // stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = serializer.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. A stored name that matches no enum constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager",
                0);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast, as does an IOException. Only a successful save returns early, with SAVED status
     * and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            serializer = new Playlist.PlaylistStore(playlist);
            if (serializer == null) {
                return;
            }
            try {
                serializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Keeps the status in memory and in the shared preferences so other components can query it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish. A load is cancelled
        // by setting the store's state directly.
        if (status != PlaylistStatus.SAVING && serializer != null && (serializer.isRunning() || serializer.isPending())) {
            serializer.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME");
                // The default age limit of 86400000 ms is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The flag and the states of the store and builder are all checked. The
                    // builder may still be the one left by an earlier EXPAND in this service
                    // instance.
                    if (!cancelled && (serializer == null || !serializer.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist already see it.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the store failed or was cancelled
                            // without an exception.
                            notLoadedIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a later setCurrentPlaylist does not change the
                // source partway through.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // A missing extra leaves 0, which is never a valid resource ID, so
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // A CANCEL received earlier stops the work before any building starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, source.id);
                        expanded = null;
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder currentExpander = expander;
                                // Current index, repeat and shuffle modes and position are copied
                                // from the source, so the expanded playlist keeps the listener's
                                // place.
                                currentExpander.currentIndex = source.currentIndex;
                                currentExpander.repeatMode = source.repeatMode;
                                currentExpander.shuffleMode = source.shuffleMode;
                                currentExpander.position = source.position;
                                expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancellation during the build wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only if its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each startService call, before super queues the intent, so
        // CANCEL takes effect while another intent is being handled. The CANCEL intent itself is
        // still queued and onHandleIntent ignores it.
        if (intent != null && "com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (serializer != null) {
                serializer.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
