/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast that carries a filename, a playlist id or a status name.
 * A load reads a store from the named file and keeps the result in the static currentPlaylist only
 * when its timestamp is within the maximum age. An expand rebuilds currentPlaylist from four
 * string-array resources and can then chain into a save. Each request writes its PlaylistStatus
 * both to the status field and to a private preferences file, so the static isLoading, isExpanding
 * and isSaving checks can read progress from any ContextWrapper. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags the running store and builder; the worker sees
 * this through volatile fields.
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

/**
 * {@link IntentService} that loads, expands and saves the playlist on a worker thread
 * and reports the outcome through broadcasts.
 */
public class Podcast27185_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file whose "STATUS" key mirrors the last status passed
     * to setStatus.
     */
    static final String PREF_FILE_NAME = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager";

    static final String ACTION_LOAD = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Store being loaded or saved; volatile because onStartCommand and onDestroy flag it on the
     * main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Builder of the running expand, flagged for cancellation in the same way as the store.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status, used for broadcast extras and by onDestroy to leave a
     * save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, so it applies to all later work in this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Playlist shared by every caller through getPlaylist and setPlaylist; a load or expand
     * replaces it only on success, and expand and save take it as their input.
     */
    private static Playlist currentPlaylist;
    public Podcast27185_PlaylistManager() {
        super("Podcast27185_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            lastStatus = PlaylistStatus.valueOf(statusName);
        }
        return lastStatus;
    }

    static void setPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    /**
     * EXPANDING counts here as well as in isSaving, so both checks report busy while an expand,
     * which may chain into a save, is running.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);

        return (readStatus == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING) ? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the store and
     * builder while the worker is still inside a load or expand; the cancel intent is still passed
     * on and later reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast27185_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        int result = super.onStartCommand(intent, flags, startId);
        return result;
    }

    /**
     * A save in progress is left to finish, while a running or pending load store is marked
     * cancelled and a running or pending builder is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status is LOADING first; loadPlaylist then sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, or leaves LOADING when the store reports a cancel or failure.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
                final long extra_max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(extra_filename == null || "".equals(extra_filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extra_filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(extra_filename, extra_max_age_millisecs);
                    // Cancellation from any of three sources (the flag, the store, the builder)
                    // outranks the load result, so a cancelled load never replaces
                    // currentPlaylist.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if(loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, extra_filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn from this status why nothing was loaded, for example
                            // STALE or NOT_FOUND.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, extra_filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(extra_filename,null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Needs currentPlaylist to be set already; without it the status becomes
                // ERROR_EXPANDING and the error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlistInfo = currentPlaylist;
                if (playlistInfo != null) {
                    Playlist builtPlaylist = null;
                    final String extra_playlist_id = playlistInfo.id;
                    // Missing resource-id extras default to 0, for which Resources.getStringArray
                    // throws NotFoundException, so all four ids must be supplied.
                    final int extra_files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int extra_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int extra_descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int extra_track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false; a missing (null) filename keeps the extra's
                    // value, and savePlaylist then ends in ERROR_SAVING.
                    final boolean extra_save_after_expanding = !"".equals(extra_filename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;

                    // A cancel that arrived before this point skips building entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistInfo.id);
                        return;
                    } else {
                        if (playlistInfo != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder copies id, title, description, image URL, author and
                                // link from the current playlist and takes its tracks from the
                                // four parallel arrays.
                                playlistExpander = new Playlist.PlaylistBuilder(playlistInfo.id, playlistInfo.title);
                                if (playlistExpander != null) {
                                    final String[] fileNames = resources.getStringArray(extra_files_res_id);
                                    final String[] titles = resources.getStringArray(extra_titles_res_id);
                                    final String[] descriptions = resources.getStringArray(extra_descs_res_id);
                                    final String[] trackTypeNames = resources.getStringArray(extra_track_types_res_id);
                                    playlistExpander.description = playlistInfo.description;
                                    playlistExpander.imageUrl = playlistInfo.imageUrl;
                                    playlistExpander.author = playlistInfo.author;
                                    playlistExpander.link = playlistInfo.link;
                                    builtPlaylist = playlistExpander
                                            .addTracks(fileNames, titles, descriptions, trackTypeNames)
                                            .build();
                                }
                            }
                        }
                    }

                    // The builder's cancel state is checked before the result, so a cancelled
                    // build is reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, extra_playlist_id);
                    } else if (builtPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(builtPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = builtPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The chained save runs after the EXPANDED broadcast, so receivers get two
                        // broadcasts: expanded, then saved or error.
                        if (extra_save_after_expanding) {
                            savePlaylist(builtPlaylist, extra_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, extra_playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before the store exists so that onDestroy will not mark this
                // save cancelled.
                setStatus(PlaylistStatus.SAVING);
                final String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, extra_filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the store loaded without cancel or failure and its timestamp
     * is within the maximum age; every other outcome returns null and differs only in the status
     * it leaves behind.
     */
    private Playlist loadPlaylist(String extra_filename, long extra_max_age_millisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile != null) {
            try {
                // Taken before loading, so the time spent reading the file counts toward the
                // playlist's age.
                final long currentTime = System.currentTimeMillis();
                playlistFile.load(this, extra_filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long playlistTimestamp = playlistFile.timestamp;
                    long lastLoadedAgeMs = currentTime - playlistTimestamp;
                    // With the one-day default, a timestamp 25 hours old gives an age of
                    // 90,000,000 > 86,400,000 and sets STALE; a timestamp in the future gives a
                    // negative age, also STALE; a max age of 0 or less turns the check off.
                    if (extra_max_age_millisecs > 0L && (lastLoadedAgeMs < 0L || lastLoadedAgeMs > extra_max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename; success returns early after the
     * SAVED broadcast, and every other path, including an IOException, falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String extra_filename) {
        if (playlist != null && extra_filename != null && !"".equals(extra_filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so a cancel intent in onStartCommand can mark it as well.
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, extra_filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, extra_filename);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(extra_filename, null);
    }

    /**
     * commit writes synchronously, so once this returns a readStatus call from another thread or
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", theStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error or cancel broadcast carries the current status name, which lets receivers tell
     * CANCELLED_* from ERROR_*; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
