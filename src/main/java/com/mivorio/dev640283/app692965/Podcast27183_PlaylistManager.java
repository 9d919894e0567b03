/*
 * Runs playlist work on the IntentService worker thread. Each intent asks it to load a stored
 * playlist, expand the current playlist with tracks from string-array resources, save it, or
 * cancel. Results go out as broadcasts in the default category. A loaded or expanded playlist goes
 * in a static field that other classes read through getCurrentPlaylist. Every status change is
 * also written to shared preferences, so the static readStatus helpers can report progress without
 * a service instance. EXPAND and SAVE both start from the current playlist, so a LOAD is expected
 * first; with no current playlist they report an error.
 */
package com.mivorio.dev640283.app692965;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27183_PlaylistManager extends IntentService {

    public static final String PLAYLISTMANAGER_ACTION_LOAD = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.action.LOAD";
    public static final String PLAYLISTMANAGER_ACTION_EXPAND = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.action.EXPAND";
    public static final String PLAYLISTMANAGER_ACTION_SAVE = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.action.SAVE";
    public static final String PLAYLISTMANAGER_ACTION_CANCEL = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.action.CANCEL";
    public static final String PLAYLISTMANAGER_BROADCAST_ERROR = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLISTMANAGER_EXTRA_FILENAME = "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME";
    public static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLISTMANAGER_EXTRA_STATUS = "com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS";
    public static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final static String PREFS_NAME = "com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * Fields marked volatile are written on the worker thread but read or set from onStartCommand
     * and onDestroy, which run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    /**
     * Holds whichever store task ran last, load or save, so a cancel reaches the one in progress.
     */
    private volatile Playlist.PlaylistStore fileTask = null;
    private volatile Playlist.PlaylistBuilder expandTask = null;
    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;

    public Podcast27183_PlaylistManager() {
        super("Podcast27183_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the store task is not marked cancelled here, so only loads and expansions
        // are stopped when the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
                fileTask.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                // The default limit of 86,400,000 ms is one day. Zero or a negative value turns
                // off the age check in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading: the service-wide flag from
                    // onStartCommand, or either task marked cancelled. In that case the loaded
                    // playlist is dropped and never becomes current.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                                this.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null result that was not cancelled means stale, not found or an
                            // I/O error, and the status extra carries which one. It carries
                            // LOADING if the store reported failure.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                            this.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename ends the request with ERROR_LOADING; broadcastError
                    // then leaves out the filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = Podcast27183_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is absent. The four ids name string
                    // arrays that are passed together to addTracks.
                    final int filesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.getBooleanExtra(
                            PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false)
                    );
                    // A cancel seen before the build starts returns at once, putting the id of the
                    // playlist being expanded in the error broadcast.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the current playlist's id and title and
                                // copies its link, image, description and author, while the tracks
                                // are taken from the four arrays.
                                expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expandTask != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expandTask.link = playlist.link;
                                    expandTask.imageUrl = playlist.imageUrl;
                                    expandTask.description = playlist.description;
                                    expandTask.author = playlist.author;
                                    Playlist expandedPlaylist = expandTask.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                    playlist = expandedPlaylist;
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // Checked again after the build, because onStartCommand may cancel the builder
                    // while it runs. A cancelled build sends CANCELLED_EXPANDING and its result is
                    // not made current.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // EXPANDED is set and broadcast before any save, so listeners see the
                            // expanded playlist as current before SAVING and SAVED follow.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                expandedIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                                this.sendBroadcast(expandedIntent);
                            }
                            if (save) savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none loaded, savePlaylist sends
                // ERROR_SAVING.
                playlist = Podcast27183_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands intents to onHandleIntent one at a time, so a CANCEL queued behind a
        // long load would only be seen after that load finished. Handling it here on the main
        // thread marks the running task at once. The CANCEL intent itself still reaches
        // onHandleIntent later, where it does nothing.
        if (intent != null && PLAYLISTMANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // stopSelf asks the service to stop; onDestroy then cancels any expansion still
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns the stored playlist only when the file loads, is not cancelled or failed, and is
     * young enough; every other path returns null. A missing file, a read error or an old file
     * sets a status that says why. A cancelled or failed store leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistStore();
        if (fileTask != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long start = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled()) {
                    if (!fileTask.isFailed()) {
                        // Example: start 1,000,000 and timestamp 400,000 give an age of
                        // 600,000. That is within the 86,400,000 default, so the playlist is
                        // FRESH.
                        long ageMilliSecs = start - fileTask.timestamp;
                        // A timestamp later than start gives a negative age, which counts as stale
                        // unless the limit is zero or negative. For example, start 1,000 and
                        // timestamp 2,000 give -1,000.
                        if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                            playlist = fileTask.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of PLAYLIST_NOT_LOADED can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new store task that replaces fileTask, so a CANCEL marks the
     * save's task. Missing input or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistStore(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    // Returning here skips the error path below, which every other outcome
                    // reaches.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and stores the status name with commit, which writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences setting = this.getSharedPreferences(PREFS_NAME, 0);
        if (setting != null) {
            SharedPreferences.Editor editor = setting.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
     * through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences setting = cw.getSharedPreferences(PREFS_NAME, 0);
        if (setting != null) {
            if (setting.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(setting.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every error broadcast carries the current status name, which tells receivers which stage
     * failed or was cancelled. The filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast27183_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any context without a
     * service instance and reflect the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return Podcast27183_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus shortStatus = Podcast27183_PlaylistManager.readStatus(cw);
        return shortStatus == PlaylistStatus.LOADING || shortStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus shortStatus = Podcast27183_PlaylistManager.readStatus(cw);
        return shortStatus == PlaylistStatus.SAVING || shortStatus == PlaylistStatus.EXPANDING;
    }

}
