/*
 * An Android activity that lists podcast episodes from a Playlist in a RecyclerView and controls
 * playback of them. The playlist is either built at once from resource arrays or loaded and
 * expanded through Podcast27184_PlaylistManager, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers four
 * receivers, and onStop saves, unbinds and unregisters them again. The activity, the adapter and
 * the services share the playlist, audioService and cacheService fields, which stay null until
 * each binding connects. CacheSyncTask reconciles the cache records with the files on disk, and
 * the context menu drives downloads, playback, rewind, deletion, sharing and the permission flow
 * for setting a sound.
 */
package com.mivorio.dev640283.app692965;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev640283.app692965.AudioService.PlaybackState;
import com.mivorio.dev640283.app692965.CacheItem.CacheStatus;
import com.mivorio.dev640283.app692965.Playlist.AdvanceMode;
import com.mivorio.dev640283.app692965.Playlist.PlaylistBuilder;
import com.mivorio.dev640283.app692965.Playlist.RepeatMode;
import com.mivorio.dev640283.app692965.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The interfaces let the list adapter report row taps through onItemClick and ask for per-row
 * menus through populateContextMenu, and they let the transport buttons report clicks through
 * onClick.
 */
public class Podcast27184
    extends MivorioActivity
    implements View.OnClickListener,
               PodcastListAdapter.ItemClickListener,
               PodcastListAdapter.ContextMenuListener {
    
    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog. The progress dialog is
     * shown first, and its prepare step starts the lookup whose callback later shows the info
     * dialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GET_TRACK_INFO = 3;
    /**
     * ~(1 << 29) evaluates to -536870913, a negative value that cannot collide with a list index
     * or with -1; it is the starting value of pendingTrackIndex.
     */
    private static final int UNSET_TRACK = ~(1 << 29);
    /**
     * The same negative sentinel, used as the starting value of pendingSeekPosition.
     */
    private static final int UNSET_SEEK_POSITION = ~(1 << 29);
    
    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The REQUEST_SET_* codes serve two purposes: they are stored in pendingRequestCode, and they
     * are passed as the request code to requestPermissions, so onRequestPermissionsResult can
     * switch on them directly.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * The request code for startActivityForResult on the system write-settings screen.
     * onActivityResult matches it and then continues to the storage-permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * These two fields carry a set-as-sound request across the asynchronous permission dialogs. A
     * value of -1 means no request is pending, and every path that ends a request resets both
     * fields together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    
    /**
     * These values are menu group ids. onContextItemSelected switches on getGroupId and reads the
     * playlist position from getItemId, because populateContextMenu passes the position as the
     * item id.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    
    private static final int CONTEXT_MENU_SHARE = 4;
    
    private static final int CONTEXT_MENU_INFO = 6;
    
    /**
     * Group ids for the download and playback entries that populateContextMenu adds according to
     * cache status and player state.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    
    /**
     * Overwritten in onStart with the default play mode from PodcastPreferences.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    
    /**
     * These keys go into the activity-private preferences from getPreferences. saveListPosition
     * writes all three, and populateList reads the list index back to restore the scroll position.
     */
    private final static String PREF_LIST_INDEX = "listIndex";
    private final static String PREF_PLAYLIST_STATE = "playerState";
    private final static String PREF_PLAYLIST_TRACK = "currentTrack";
    
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track info dialog
     * and its text survive recreation.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    
    /**
     * The item whose info lookup was in progress is stored under this key as a Parcelable. On
     * restore, a non-null value forces an immediate playlist load.
     */
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String LAST_BAD7_HTML = "LastBad7Html";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATUS_TEXT = "StatusText";
    
    /**
     * Refresh-state flags saved across recreation. They let onCreateOptionsMenu keep the refresh
     * item and restart its animation on the new instance.
     */
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    
    /**
     * The cache file name is sent to requestCache, and the LOADED broadcast compares against it so
     * that only this activity's cache triggers a resync.
     */
    private static final String CACHE_FILENAME = "Podcast27184_cache.dat";
    /**
     * The playlist file name is sent as the FILENAME extra with every LOAD, SAVE and EXPAND
     * request to the playlist manager.
     */
    private static final String PLAYLIST_FILENAME = "Podcast27184_playlist.json";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME";
    
    /**
     * These extra keys are shared with AudioService and AudioCacheService. The same strings must
     * be used on the sending and receiving sides.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev640283.app692965.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev640283.app692965.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev640283.app692965.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev640283.app692965.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE";
    
    /**
     * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills its views, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo is true while the info dialog is up, and onPrepareDialog fills the dialog
     * only when it is set. The track* strings are filled by setTrackInfo and saved in the bundle.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The vertical scroll of the info dialog's description. onPrepareDialog reapplies it with a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. Only
     * expandable playlists are loaded, saved and refreshed through the manager.
     */
    private boolean playlistExpandable;
    
    /**
     * The last message shown in the title view. It is kept so it can be saved and shown again
     * after recreation.
     */
    private String statusText;
    /**
     * refreshActionPending decides whether onCreateOptionsMenu keeps the refresh item.
     * progressPending records a refresh animation that was requested before the menu item existed.
     */
    private boolean refreshActionPending;
    private boolean progressPending;
    /**
     * Non-null only while the refresh item is kept in the menu. startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    
    /**
     * A value of -1 means the color has not been resolved yet. onCreate then fills it from
     * ThemeHelper, and it is later used to look up the display name for sharing.
     */
    int themeColor = -1;
    
    /**
     * In populateContextMenu, the download and download-and-play entries are offered only when
     * this static flag is true.
     */
    private static boolean offlineCacheEnabled = false;
    
    /**
     * Only one sync task is kept. Each connection and each LOADED broadcast cancels the running
     * task before starting a new one, and onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Reset to false in onCreate. When it is true, the service connection or populateList plays
     * from the first track and then clears it.
     */
    private boolean autoPlayPending;
    
    // for get info dialog
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it once a result arrives.
     */
    Cancellable infoTask;
    /**
     * Declared volatile because lookup code may read it off the main thread. isNewHtml compares a
     * live-stream uri against it to decide whether a fresh lookup is needed.
     */
    volatile String lastHtml;
    
    /**
     * A single static helper shared by every instance. isParentReachable asks it whether the
     * parent screen can be navigated to.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    
    /**
     * Each receiver field is non-null only while registered. onStart registers a receiver only if
     * its field is null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Created when the field is initialised, so it is bound to the thread that constructs the
     * activity. Background lookup callbacks use it to post dialog work back to that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Dispatches the transport controls by view id. Play, pause and stop go to AudioService as
     * start intents. Previous and next go to the service only when it is playing this playlist;
     * otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            
            if (id == R.id.play) {
                // audioService stays null until the binding connects, so play, pause and stop taps
                // before that point are ignored.
                if (audioService != null) {
                    
                    // The service is given this playlist before the play intent, so the track
                    // index in the intent refers to this list. Without a playlist, index 0 is
                    // sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    
                    // The action string comes from the service itself, and the intent targets the
                    // service's class explicitly.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, it owns the track cursor, so the step
                // is delegated to it. Otherwise only the local playlist index moves.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Moves the local cursor back one track. The full adapter refresh then redraws
                    // the highlighted row.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Uses MANUAL advance mode, which the Playlist distinguishes from automatic
                    // advance when a track ends.
                    playlist.advance(AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a
                // toast naming the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Builds the string "podcast_event" by lower-casing "Podcast" and appending the suffix.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_" + "event";
    }
    
    /**
     * Sets up the list, restores any saved dialog and refresh state, and then decides how to
     * obtain the playlist. If the manager is idle, an expandable playlist is requested from it and
     * a fixed one is built directly. If the manager is busy, the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Podcast27184_activity_title);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The -1 check means the theme color is resolved only once per instance.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        
        boolean needTrackInfoLookup = false;
        // Restores the track-info dialog fields and the refresh flags. A non-null status text is
        // shown again at once in the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup that was interrupted by recreation must run again. The flag makes the
            // expandable playlist reload with a maximum age of 0 instead of one day.
            if (pendingItem != null) {
                needTrackInfoLookup = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshActionPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        autoPlayPending = false;
        
        // Acts only when the manager is neither loading nor expanding. Otherwise a second request
        // could overlap one already in flight, whose broadcast will arrive on its own.
        if (!Podcast27184_PlaylistManager.isLoadingOrExpanding(this)) {
            
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Podcast27184_track_types,
                                                       R.array.Podcast27184_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                // The maximum age is 0 when the info dialog was showing or a lookup was pending.
                // Otherwise it is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
                startPlaylistLoad(showingTrackInfo || needTrackInfoLookup ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list can be populated right away without the manager.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Podcast27184/podcast_playlist_692965_640283_27184";
                PlaylistBuilder b = builder.withResources(this,
                                                          R.array.Podcast27184_track_files,
                                                          R.array.Podcast27184_track_titles,
                                                          R.array.Podcast27184_track_descriptions,
                                                          R.array.Podcast27184_track_types);
                b.kind = Playlist.PlaylistKind.MANUAL;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = RepeatMode.OFF;
                b.itemClassName = "com.mivorio.dev640283.app692965.Podcast27184_Episode";
                playlist = b.build();
                populateList();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed. After recreation, the saved
            // values of both flags are kept.
            if (savedInstanceState == null) {
                refreshActionPending = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast27184_track_types, R.array.Podcast27184_track_files);
            }
            if (Podcast27184_PlaylistManager.isExpanding(this)) {
                // should stay in "refreshing" mode until expand action has completed
                startRefreshAnimation();
            }
        }
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }
    
    /**
     * Returns true only when the cache service is bound, the uri is non-empty, and a file exists
     * at the path the service maps that uri to. A null or empty uri returns false without querying
     * the service.
     */
    private boolean isCachedOnDisk(String uriString) {
        return cacheService != null
                && uriString != null
                && uriString.length() > 0
                && new File(cacheService.getFilePath(uriString)).exists();
    }
    
    /**
     * Starts the manager with the LOAD action, the playlist file name and the maximum age in
     * milliseconds. PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED installs the
     * list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.action.LOAD", null,
                                   this, Podcast27184_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so the set of parent screens is
        // configured outside the code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the fixed key "material".
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast27184_activity_title);
        return title;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Stores the message so onSaveInstanceState keeps it. The title view is looked up lazily
     * because onStop and playTrackAt clear the cached reference.
     */
    private void showStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }
    
    /**
     * Set when the binding connects and cleared only in onDestroy. Every use checks it for null
     * because clicks and broadcasts can arrive before the connection.
     */
    private AudioService audioService;
    /**
     * Reconciles the activity's playlist with the service's playlist on connect. If the service
     * has none, it takes ours. If both match, the activity adopts the service's instance so the
     * cursor and state are shared. If they differ, the service keeps its own list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a field whose get() returns the instance.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioBound = true;
            
            if (playlist != null && audioService != null) {
                
                Playlist temporaryPlaylist = audioService.getPlaylist();
                // A null or empty service playlist means the service holds no list, so it receives
                // ours and is set to auto-start.
                if (temporaryPlaylist == null || temporaryPlaylist.size() == 0) {
                    // service doesn't know about the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                }
                else {
                    // Adopting the service's matching instance means later index and state changes
                    // made by the service show up in the adapter without copying.
                    if (playlist.matches(temporaryPlaylist)) {
                        
                        // use the service's copy of the same playlist
                        playlist = temporaryPlaylist;
                        audioService.playerType = 2;
                        
                        audioService.setAutoStart(true);
                        
                        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temporaryPlaylist);
                        }
                    }
                }
                
                // Restarts the cache sync now that audioService is available, because the sync
                // only sets playing and paused statuses when it has the service.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate the
            // go-to-current-track item against the service that just connected.
            supportInvalidateOptionsMenu();
        }
        
        // Only the bound flag is cleared here. audioService keeps its last reference until
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };
    
    private CacheIndex cacheListener;
    /**
     * onStop unbinds when either flag is set, so a bind that was requested but not yet connected
     * is still released.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * On connect, loads this activity's cache file, passes the index to the adapter for the row
     * badges, and restarts the sync. On disconnect, the adapter's cache index is removed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            
            // The LOADED broadcast that follows with this file name triggers another sync and a
            // redraw in AudioCacheServiceReceiver.
            cacheService.requestCache(CACHE_FILENAME);
            
            if (audioService != null) {
                // if there is a current item, notify cache service of its status
                if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                    audioService.setAutoStart(true);
                }
            }
            
            // The adapter receives the cache index so each row can reflect its download or
            // playback status.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(cacheService);
            }
            
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            
            // clear bound cache service from adapter
            cacheListener = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The explicit cast selects the CacheIndex overload of setCacheIndex for the null
                // argument.
                adapter.setCacheIndex((CacheIndex) null);
            }
        }
    };
    /**
     * Null until the cache binding connects. The context menu, the sync task and the download,
     * delete and cancel actions all check it before use.
     */
    private AudioCacheService cacheService;
    /**
     * The set-as-sound menu groups act only when the matching flag is true. With these initial
     * values, selecting them does nothing.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    /**
     * showShareOption gates the per-row share entry and its handler. showShareButton decides
     * whether the toolbar share item is shown or removed.
     */
    private boolean showShareOption = true;
    private boolean showShareButton = true;
    
    /**
     * True only when the service is bound, a local playlist exists, and the service's playlist
     * matches it. The receivers and the prev and next buttons use it to tell whether the service
     * is working on this list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Applies the mode in three places: the service, the local playlist, and shared preferences
     * under "REPEAT_MODE" as the enum name, written synchronously with commit. A null or empty
     * message skips the toast, which is what the options-menu path passes.
     */
    private void setRepeatMode(final RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app692965.SoundBoardActivity",
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A single Toast is reused so rapid taps replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Falls back to OFF when there is no playlist or its mode is unset, so the repeat-button cycle
     * always has a starting point.
     */
    private RepeatMode getRepeatMode() {
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
    }
    
    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink. timeVisible is inverted after every run.
     */
    private PeriodicTask blinkTask = new PeriodicTask(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (timeVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * seekBar and trackTitleView are dropped in onStop. trackTitleView is also dropped in
     * playTrackAt and looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * These start at the sentinel values described with the constants.
     */
    private int pendingTrackIndex = UNSET_TRACK;
    private int pendingSeekPosition = UNSET_SEEK_POSITION;
    private boolean audioBound = false;
    /**
     * Set to true as soon as bindService is called, before the connection arrives. This stops
     * bindAudioService from binding twice and tells onStop to unbind.
     */
    private boolean audioBindRequested = false;
    
    /**
     * Records the request, then makes sure the app has external-storage write access. If access is
     * already granted, the sound is set at once and the pending fields are cleared. Otherwise the
     * permission is requested, first showing a rationale dialog if the platform advises it, and
     * onRequestPermissionsResult finishes the job with pendingItemId.
     */
    private void requestStorageForType(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingItemId = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                // In the rationale dialog, OK requests the permission using pendingRequestCode as
                // the request code. Cancel, any other button, or dismissing the dialog clears both
                // pending fields, so a later result cannot act on stale data.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                               new DialogInterface.OnClickListener() {
                          @Override
                          public final void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                  case Dialog.BUTTON_POSITIVE:
                                      ActivityCompat.requestPermissions(Podcast27184.this,
                                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                        pendingRequestCode );
                                      break;
                                      
                                  case Dialog.BUTTON_NEGATIVE:
                                      pendingRequestCode = -1;
                                      pendingItemId = -1;
                                      break;
                                  
                                  default:
                                      pendingRequestCode = -1;
                                      pendingItemId = -1;
                                      break;
                              }
                          }
                      },
                      new DialogInterface.OnCancelListener() {
                          @Override
                          public final void onCancel(DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingItemId = -1;
                          }
                      });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);                
            }
        }
        else {
            
            // already have permission to write to external storage
            switch (type) {
                // With access already granted, the request code maps straight to a RingtoneManager
                // type. For example, REQUEST_SET_ALARM (3) with track 4 calls setAsSound(4,
                // TYPE_ALARM).
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }
    
    /**
     * From API 23 the app needs the user-granted write-settings access, which
     * Settings.System.canWrite reports. Below API 23 the permission is granted at install, so the
     * method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }
    
    /**
     * Records the request and explains why write-settings access is needed. OK opens the system
     * screen for this package with startActivityForResult, and onActivityResult picks up from
     * there. Cancelling clears the pending fields.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingItemId = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case Dialog.BUTTON_POSITIVE:
                                         {
                                             // ACTION_MANAGE_WRITE_SETTINGS with a "package:" uri
                                             // opens the toggle for this app specifically instead
                                             // of the general list.
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:" + "com.mivorio.dev640283.app692965"));
                                             startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                             break;
                                         }
                                             
                                         case Dialog.BUTTON_NEGATIVE:
                                             pendingRequestCode = -1;
                                             pendingItemId = -1;
                                             break;
                                         
                                         default:
                                             pendingRequestCode = -1;
                                             pendingItemId = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                     pendingRequestCode = -1;
                                     pendingItemId = -1;
                                 }
                             });
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument. The
     * cancel listener covers dismissal with back or an outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * The permission callback carries only the request code, so the track comes from
     * pendingItemId. An empty grantResults array, which is delivered when the request is
     * interrupted, counts as a denial. The pending fields are cleared in every case, including
     * codes that are passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    
    /**
     * The settings screen returns no useful result code, so the access is checked again directly.
     * When it is now granted and a request is pending, the flow continues to the storage check,
     * which may show its own prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStorageForType(pendingRequestCode, pendingItemId);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Recorded from the default display in onCreate. A value of -1 means no display was available.
     */
    private int rotation = -1;

    /**
     * Builds share text in the form "title (artist, album, date) uri" and wraps it in the
     * listening_to string. Parts that are missing are left out along with their commas. Without a
     * title, only the uri is used. With neither title nor uri, the listening_to text gets an empty
     * argument, which the share handler detects.
     */
    private String describeItem(AudioItem item) {
        
        String description = null;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;
                
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                description = title;
                // For example, title "Ep 1" with artist "Host", no album and a pubDate gives "Ep 1
                // (Host, <date>)". With only a pubDate it gives "Ep 1 (<date>)". With none of the
                // three it stays "Ep 1".
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            // pubDate is parsed by DateParser and formatted as an abbreviated date
                            // with no time of day.
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                
                if (description.length() > 0) {
                    // Adds a separating space before the uri.
                    description = description + " ";
                }
                description = description + item.uri;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        if (description == null) {
            description = "";
        }

        // The assembled text is passed as the format argument of the listening_to string resource.
        description = getString(R.string.listening_to, description);

        return description;
    }
    
    /**
     * Opens the episode screen for the tapped row. A negative position such as
     * RecyclerView.NO_POSITION is ignored. CLEAR_TOP reuses an existing episode screen, and the
     * playlist is handed over through the manager's static setter because the intent carries only
     * the index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast27184_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            
            Podcast27184_PlaylistManager.setPlaylist(playlist);
            
            // The launch goes through AdHelper with the intent wrapped in an action, instead of
            // calling startActivity directly.
            AdLaunchAction action = new AdLaunchAction(this, intent);
            AdHelper.launch(this, action);
        }
    }
    
    /**
     * Moves the local cursor first, then starts the item at that adapter position on the service,
     * resuming from the progress the cache has saved. Nothing is sent when the adapter has no item
     * or the service is not bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item =  null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                if (cacheService != null) {
                    // A stored progress of 0 or more is sent as SEEK_TO. A rewind writes 0 here,
                    // so the track then plays from the start.
                    int seek = cacheService.getProgress(item.uri);
                    if (seek >= 0) {
                        intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seek);
                    }
                }
                startService(intent);

                // Clears the cached title view so the next status message looks it up again.
                trackTitleView = null;

                // Binds with the same play intent when the binding is not yet up, so the
                // connection's reconciliation runs once the service answers.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    
    /**
     * Sends the track at position to SetRingtoneService as the given sound type, after several
     * checks. External storage must be mounted, the playlist and item must exist, and the item
     * must not be a live stream. A device reporting PHONE_TYPE_NONE may still set notification and
     * alarm sounds but not a ringtone. Each failed check shows a toast.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)){
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        
                        String unable = getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType));
                        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean onWiFiOnly = false;
                        // Having no phone radio is read from TelephonyManager.PHONE_TYPE_NONE. A
                        // missing TelephonyManager is treated as having a radio.
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (manager != null) {
                            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                onWiFiOnly = true;
                            }
                        }
                        if (onWiFiOnly && soundType == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item, the playlist's asset folder and the
                            // sound type. Its results come back as RINGTONE_SET or ERROR
                            // broadcasts to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String unable = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display labels and throws
     * IllegalArgumentException for any other value. The only caller passes its own type argument,
     * and every call to setAsSound here uses one of the three types.
     */
    private String soundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }
    
    /**
     * Builds the long-press menu for one row, using the action as the group id and the position as
     * the item id. An invalid index or a missing playlist leaves the menu empty. Remote items that
     * are not cached get entries driven by cache status. Local or cached items get entries driven
     * by player state. Without a bound cache service, only the header and share remain.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                if (cacheService != null) {
                    
                    // This branch covers items that must come over the network: remote, not local,
                    // and not yet in the cache.
                    if ((item != null) && item.isRemote() && !item.isLocal() && !cacheService.isCached(item.uri)) {
                        if (offlineCacheEnabled) {
                            
                            CacheStatus status = cacheService.getStatus(item.uri);
                            // Download entries appear only when the item is not already queued,
                            // downloading, downloaded or playing. Download-and-play is also left
                            // out while the item is streaming.
                            boolean notCachedYet = status != CacheStatus.QUEUED
                                    && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED
                                    && status != CacheStatus.PLAYING;
                            if (notCachedYet) {
                                
                                if (cacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
                                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play); 
                                }
                                menu.add(CONTEXT_MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                            }
                        }
                        
                        boolean currentlyDownloading = cacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING;
                        if (currentlyDownloading) {
                            menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        }
                        
                        CacheStatus currentStatus = cacheService.getStatus(item.uri);
                        // Stream is offered only when no status shows the item already streaming,
                        // downloading, downloaded or playing.
                        boolean notPlayingNow = currentStatus != CacheStatus.STREAMING
                                && currentStatus != CacheStatus.DOWNLOADING
                                && currentStatus != CacheStatus.DOWNLOADED
                                && currentStatus != CacheStatus.PLAYING;
                        if (notPlayingNow) {
                            menu.add(CONTEXT_MENU_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                        }
                        
                        boolean isPlayingPodcast = false;
                        // The row counts as the playing podcast only when the service holds this
                        // playlist and the row is its current index.
                        if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            isPlayingPodcast = true;
                        }
                        
                        if (isPlayingPodcast && audioService.isPlaying()) {
                            menu.add(CONTEXT_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Stop appears when the current item is playing or paused. Rewind depends
                        // on the live service position when the item is current, and on the
                        // progress saved in the cache otherwise.
                        if (isPlayingPodcast && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                            if (audioService != null) {
                                if (audioService.getPosition() > 0) {
                                    menu.add(CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                                }
                            }
                        }
                        else {
                            int previousTrackPosition = cacheService.getProgress(item.uri);
                            if (previousTrackPosition > 0) {
                                menu.add(CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else {
                        
                        boolean isPlayingPodcast = false;
                        if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            isPlayingPodcast = true;
                        }
                        
                        // playlist.state is read instead of querying the service. The connection
                        // and setPlaylistFromService keep it in step when the service holds this
                        // playlist.
                        PlaybackState playerState = playlist.state;
                        // Play is offered unless this row is the current track and is already
                        // playing.
                        if (!isPlayingPodcast || playerState != PlaybackState.Playing) {
                            menu.add(CONTEXT_MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                        }
                        if (isPlayingPodcast) {
                            // Pause is also offered while the track is preparing, so a slow start
                            // can be halted.
                            if (playerState == PlaybackState.Playing || playerState == PlaybackState.Preparing) {
                                menu.add(CONTEXT_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                            }
                            if (playerState != PlaybackState.Stopped) {
                                menu.add(CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null) {
                                if (audioService.getPosition() > 0) {
                                    menu.add(CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                                }
                            }
                        }
                        else {
                            int previousTrackPosition = cacheService.getProgress(item.uri);
                            if (previousTrackPosition > 0) {
                                menu.add(CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                        
                        // Delete appears only for items with a cached copy, so it removes the
                        // local file, not the playlist entry.
                        if ((item != null) && cacheService.isCached(item.uri)) {
                            menu.add(CONTEXT_MENU_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete); 
                        }
                    }
                }
                
                if (showShareOption) {
                    menu.add(CONTEXT_MENU_SHARE,
                              position,
                              Menu.NONE,
                              R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    /**
     * Reads the position from the item id and the action from the group id. A position of -1 goes
     * to super. Every listed group reports the event as handled even when its preconditions fail
     * and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_AS_RINGTONE:
                    // Write-settings access is checked first. Without it, requestWriteSettings
                    // runs, and onActivityResult later continues to the storage step.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStorageForType(REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_AS_NOTIFICATION:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStorageForType(REQUEST_SET_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_AS_ALARM:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStorageForType(REQUEST_SET_ALARM, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (showShareOption) {
                        Intent sendIntent = null;
                        
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String description = describeItem(selectedItem);
                                // A description equal to listening_to with an empty argument means
                                // the item had neither title nor uri. In that case the theme's
                                // display name is used instead.
                                if (description.equals(getString(R.string.listening_to, ""))) {
                                    String activityTitle = ThemeHelper.getDisplayName(this, themeColor);
                                    description = getString(R.string.listening_to, activityTitle);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog for the
                            // progress dialog reads pendingItem to start the lookup.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Only remote items that are not live streams can be downloaded. A
                            // bound service is called directly; otherwise a DOWNLOAD intent with
                            // autoplay true starts the service, and its DOWNLOADED or
                            // ALREADY_IN_CACHE broadcast then starts playback.
                            if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    startService(intent);
                                }
                                
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // The same as download-and-play except that autoplay is false,
                                    // so completion only refreshes the list.
                                    cacheService.download(selectedItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                    
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Cancelling requires a bound cache service, so there is no
                            // intent-based fallback as there is for download and delete.
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_STREAM:
                {
                    // Stream and play both use playTrackAt, which hands the playlist to the
                    // service and resumes from the saved progress.
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    break;
                }

                case CONTEXT_MENU_PLAY:
                {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    break;
                }
                
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the service holds this playlist and the
                            // selected row is its current track, so a menu opened on another row
                            // cannot stop unrelated playback.
                            boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist());
                            if (isPlayingThisTrack && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setAutoStart(true);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                
                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist());
                            if (isPlayingThisTrack && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setAutoStart(true);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                
                // For the current track, the service seeks to 0 and the saved progress is reset.
                // For any other track, only the saved progress is reset, so playTrackAt sends
                // SEEK_TO 0 next time. The whole case requires a bound audio service.
                case CONTEXT_MENU_REWIND:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            
                            boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist());
                            if (isPlayingThisTrack && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setAutoStart(true);

                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                                
                                changed = true;
                            }
                            else if (cacheService != null) {
                                // make sure next position goes to the beginning
                                cacheService.setProgress(playlist.getUri(position), 0);
                                
                                changed = true;
                            }
                            
                            if (changed) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // The cache service removes the file and then broadcasts DELETED,
                                // which shows a toast if the uri belongs to this playlist.
                                cacheService.delete(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Copies the service position to the seek bar and time label. A position of -1 means there is
     * none and shows "0:00". While the service is playing, the runnable reposts itself every 1000
     * ms on the seek bar, and it stops rescheduling once playback pauses or stops.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(FormatUtils.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Inverted by blinkTask on every run to drive the blinking of the current-time view.
     */
    private boolean timeVisible = false;
    
    /**
     * Looks up the time view lazily and skips the update when the layout has no such view.
     */
    private void setTimeText(String text) {
        
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Handles broadcasts from AudioService only while the service is playing this playlist, so
     * playback started elsewhere does not touch this list. STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in the title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
                    int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
                    
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra defaults to 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(FormatUtils.formatTime(seekPosition));
                    }
                }
                else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // nothing to do
                }
                else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                }
                else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }
    
    private AudioCacheServiceReceiver cacheServiceReceiver;
    
    /**
     * Handles AudioCacheService broadcasts. STATUS_CHANGE redraws the rows. DOWNLOADED and
     * ALREADY_IN_CACHE start playback when their autoplay extra is true. LOADED for this
     * activity's cache file resyncs. DELETED and ERROR show toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    
                    int trackIndex = -1;
                    if (playlist != null) {
                        // indexOf returns -1 when the uri is not in this playlist, and then
                        // nothing happens. Downloads started from other screens are ignored this
                        // way.
                        trackIndex = playlist.indexOf(fromUri);
                    }
                    if (trackIndex != -1) {
                        boolean startPlaying = false;
                        startPlaying = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (startPlaying) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoStart(true);
                            }
                            // The PLAY intent targets AudioService explicitly with the track
                            // index. bindAudioService does nothing if a binding already exists or
                            // is pending.
                            Intent requestIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
                                                              Podcast27184.this, AudioService.class);
                            requestIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                            requestIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
                            startService(requestIntent);
                            bindAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOf(fromUri);
                    }
                    if (trackIndex != -1) {
                        boolean startPlaying = false;
                        startPlaying = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (startPlaying) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoStart(true);
                            }
                            Intent requestIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
                                                              Podcast27184.this, AudioService.class);
                            requestIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                            requestIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
                            startService(requestIntent);
                            bindAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
                
                // get name of the cache file
                String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME"); 
                if (filename != null) {
                    // Broadcasts for other cache files are ignored. A match restarts the sync and
                    // redraws at once, so rows show the freshly loaded cache even before the sync
                    // finishes.
                    if (filename.equals(CACHE_FILENAME)) {
                        
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        
                        // refresh the list
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOf(fromUri);
                    }
                    if (trackIndex != -1) {
                        // The toast appears only for uris found in this playlist.
                        String message = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast27184.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A null or empty error message is ignored.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast27184.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Receives the results of SetRingtoneService. Neither the success action nor the error action
     * changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }
    
    /**
     * Handles the manager's outcomes. A load or expansion installs the manager's playlist with the
     * current repeat and shuffle modes, syncs it with the service and repopulates the list. A
     * failed load triggers an expansion. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                boolean startPlaying = false;
                if (audioService != null) {
                    // startPlaying is computed before the playlist field is replaced, because
                    // matches must compare the service's list with the old local list. When it is
                    // true, audioService is non-null.
                    startPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }
                
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist temporaryPlaylist = Podcast27184_PlaylistManager.getPlaylist();
                if (temporaryPlaylist != null) {
                    
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    populateList();
                    // After a load, the playlist is written back through the manager. After an
                    // expansion no separate save is needed, because the expand request sets
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                // When there is no usable saved copy, the playlist is rebuilt by expanding it from
                // the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                boolean startPlaying = false;
                if (audioService != null) {
                    startPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }
                
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist temporaryPlaylist = Podcast27184_PlaylistManager.getPlaylist();
                if (temporaryPlaylist != null) {
                    
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    populateList();
                    
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                
                // Runs even when the manager returned no playlist, so the refresh indicator does
                // not keep spinning.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING causes a reaction here.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(statusString);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * The first call creates the adapter with the playlist and whatever cache service is bound.
     * Later calls swap the playlist into the existing adapter so its state is kept. Then the saved
     * scroll position is restored (defaulting to 0), and a pending auto-play may start.
     */
    private void populateList() {
        if (recyclerView != null) {
            
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        cacheService,
                        R.layout.podcast_list_row_podcast27184));
            }
            else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                
                // replace list without losing adapter state
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A cache service that is not bound yet is left out. cacheConnection passes it
                    // to the adapter when it connects.
                    if (cacheService != null) {
                        adapter.setCacheIndex(cacheService);
                    }
                }
            }
            
            // set list index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                
                // Playback restarts from track 0 only when the service is stopped, or paused on a
                // different playlist. A paused track of this playlist is left alone so it can be
                // resumed.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // restart playlist
                    playTrackAt(0);
                }
                
                autoPlayPending = false;
            }
        }
    }
    
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Saves the first fully visible row, using 0 when there is none (RecyclerView.NO_POSITION).
     * The playlist's state name and current index are saved alongside it with a synchronous
     * commit. It is called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYLIST_STATE, playlist.state.name());
                        editor.putInt(PREF_PLAYLIST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * super runs first, then the lookup is cancelled and the pending item dropped. The service
     * reference is released here, although the binding itself was already undone in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Binds both services and registers the four receivers. Each step is guarded by its bound,
     * requested or null flag, so a repeated onStart without a matching onStop does not bind or
     * register twice. onStop undoes each step and resets the flags.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // The default play mode is re-read on every start so changes made on the preferences
        // screen take effect.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        
        bindAudioService();
        
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is bound with the START action and BIND_AUTO_CREATE, so binding
            // also creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null,
                                       Podcast27184.this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
            // The filter adds CATEGORY_DEFAULT, so only broadcasts that also carry this category
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640283.app692965.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }
    
    /**
     * When the refresh item exists, its action view is expanded. Otherwise progressPending records
     * the request, and onCreateOptionsMenu calls this method again once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    
    /**
     * progressPending is cleared even when there is no menu item, so a later menu build does not
     * restart an animation that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    
    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent,
     * which carries only the file name. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.action.SAVE", null,
                                   Podcast27184.this, Podcast27184_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Podcast27184_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Saves an expandable playlist unless the manager is still loading or expanding it. The order
     * matters: the sync task is cancelled while both services are still referenced, and the
     * adapter's cache index is cleared before the cache service is unbound. Receivers are
     * unregistered and nulled so onStart registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast27184_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but never connected is unbound too, because bindService has
        // already registered the connection.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            
            // release cache service
            adapter.setCacheIndex((CacheIndex) null);
        }
        
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // The cached views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
       
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // The list position is saved on every pause, so it survives both recreation and returning
        // from the episode screen.
        saveListPosition();
        
        retainingConfig = false;
    }

    /**
     * For expandable playlists, re-reads the manager's saved status after returning to this
     * screen. EXPANDED triggers a new expansion and SAVED triggers a load with a one-day maximum
     * age (86,400,000 ms). Any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            
            PlaylistStatus status = Podcast27184_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }
    
    /**
     * Hands the manager an empty playlist with the same settings used by the direct build in
     * onCreate, then sends the four resource array ids and the file name with SAVE_AFTER_EXPANDING
     * true. The result comes back as PLAYLIST_EXPANDED or ERROR. The refresh animation starts
     * right away.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27184.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Podcast27184_PlaylistManager.class);
        PlaylistBuilder b = new PlaylistBuilder(this);
        b.path = "Podcast27184/podcast_playlist_692965_640283_27184";
        b.kind = Playlist.PlaylistKind.MANUAL;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = RepeatMode.OFF;
        b.itemClassName = "com.mivorio.dev640283.app692965.Podcast27184_Episode";
        Podcast27184_PlaylistManager.setPlaylist(b.build());
        
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27184_track_files);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27184_track_titles);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27184_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27184_track_types);
        
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshAnimation();
    }
    
    /**
     * The requested flag is set before bindService, so a second call made before the connection
     * arrives does not bind again.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null,
                                       Podcast27184.this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Hands newPlaylist to the service while keeping the service's place in it. With no service
     * playlist, newPlaylist is simply handed over. If the service holds a different playlist that
     * does not match newPlaylist, the method returns and the service keeps its own. If it matches,
     * the current track index is carried over and the player state copied.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is searched for in
                    // newPlaylist, first as an item and then by uri. For example, a service index
                    // of 3 whose item matches gives index 3, while a mismatch with the item found
                    // at 7 gives index 7.
                    if (trackIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // The index is applied only if newPlaylist accepts it as valid, so a failed
                    // lookup that returned -1 leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Runs whenever the service has a playlist, including when the service's instance
                // is the current local playlist. This keeps playlist.state, which
                // populateContextMenu reads, in step with the service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The share item is shown as a toolbar action or removed according to showShareButton. The
     * refresh item is kept only while refreshActionPending is true, and a deferred refresh
     * animation is restarted once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    protected void onToolbarSwatchReady(int argb, int alpha) {
        // A swatch of -1 is ignored, so the last known toolbar color is kept.
        if (argb != -1) {
            toolbarColor = argb;
        }
    }
    
    /**
     * The go-to-current-track item is visible only when the service holds this playlist and it has
     * a current index other than -1. The service connection calls supportInvalidateOptionsMenu so
     * this check runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrackPosition = playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && (currentTrackPosition != -1)) {
                    hasCurrentTrack = true;
                }
            }
            
            item.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the toolbar and overflow actions. Refresh saves the scroll position before
     * expanding, so populateList can restore it afterwards. The repeat items report handled only
     * when a playlist exists, and any id not marked handled falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        
        if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (itemId == R.id.refresh) {
            handled = true;
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.shuffle_mode_on) {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.OFF, null);
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (itemId == R.id.goto_current_track) {
            handled = true;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrackPosition = playlist.getCurrentIndex();
                // Like a row tap, but it starts the activity directly instead of going through the
                // ad launch path.
                if (isPlayingThisPlaylist && (currentTrackPosition != -1)) {
                    Intent intent = new Intent(this, Podcast27184_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackPosition);
                    
                    Podcast27184_PlaylistManager.setPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        }
        else if (itemId == R.id.preferences) {
            handled = true;
            startActivity(new Intent(this, PodcastPreferences.class));
        }
        else if (itemId == R.id.share) {
            handled = true;

            String currentDescription = "";
            // Uses the service's now-playing text unless it is empty or equals the no_track
            // string, followed by the current item's uri. For example, text "Song A" gives
            // listening_to("Song A"), a space, and then the uri.
            if (audioService != null && audioService.hasTrack()) {
                String temporaryDescription = audioService.getNowPlayingText();
                if (temporaryDescription != null && temporaryDescription.length() > 0 && !temporaryDescription.equals(getString(R.string.no_track))) {
                    currentDescription = getString(R.string.listening_to, temporaryDescription);
                }

                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null) {
                    if (currentDescription.length() > 0) {
                        currentDescription += " ";
                    }

                    currentDescription += item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the local current item is described. If nothing is
                // found, the display-name fallback below applies.
                currentDescription = describeItem(playlist.getCurrentItem());
            }

            if (currentDescription.length() == 0) {
                String activityTitle = ThemeHelper.getDisplayName(this, themeColor);
                currentDescription = getString(R.string.listening_to, activityTitle);
            }
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, currentDescription);
            startActivity(sendIntent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The pending lookup item is stored only when it is non-null. The info dialog's scroll offset
     * is read from the live view only while the dialog is showing; otherwise the key is absent and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshActionPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * These are managed dialogs: each is created once and reused until removeDialog, which is why
     * onPrepareDialog fills the content. Closing the info dialog with OK or cancel clears
     * showingTrackInfo. Cancelling the progress dialog cancels a running lookup and removes the
     * dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case DIALOG_PROGRESS_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                // The progress dialog is removed only when a task was running. A
                                // cancel after the task has already been cleared simply dismisses
                                // it.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title (falling back to a no-title
     * string) and shows or hides each of the five sections (artist, album, year, stream and
     * description) with its heading and divider line. For the progress dialog it starts the lookup
     * suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // update title
                TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoTextView != null) {

                    if (trackTitle != null && trackTitle.length() > 0) {
                        infoTextView.setText(trackTitle);
                    }
                    else {
                        infoTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A section whose text is null or empty is hidden with GONE, including its heading
                // and divider line, so it takes no space.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // re-set scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out.
                            // A scrollTo made before layout would have no content height to scroll
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;

            // make sure we have a valid item at this point
            if (item != null) {
                
                // Live streams are looked up only when their uri differs from lastHtml. A repeated
                // uri goes straight to showTrackInfo with an empty result, which setTrackInfo
                // turns into the plain title with no stream lines.
                if (item.type.isLiveStream()) {
                    // e.g. SHOUTcast / Icecast stream
                    
                    String html = item.uri;
                    if (isNewHtml(html)) {
                        
                        pendingItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(Podcast27184.this, item);
                        AudioListeners downloadListener = new AudioListeners(callback);
                        infoTask = downloadListener;
                        downloadListener.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback metadataCallback = new Podcast27184TrackInfoCallback(Podcast27184.this, item);
                    // Bundled assets are read through an AssetFileDescriptor and remote files by
                    // uri. Both kinds of task report to the same Podcast27184TrackInfoCallback.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        infoTask = assetInfoTask;

                        try {
                            String name = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed to the name, so folder "podcasts" and
                            // uri "ep1.mp3" open "podcasts/ep1.mp3".
                            if (path != null && !"".equals(path)) {
                                name = path + "/" + name;
                            }

                            // openFd throws an IOException for an asset that is missing or stored
                            // compressed. The catch then clears the lookup and posts
                            // ShowTrackInfoRunnable so the progress dialog still resolves.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataCallback);
                        infoTask = remoteInfoTask;

                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, for example after a restore that lost it, an error
                // runnable is posted instead of leaving the progress dialog open.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * A null uri returns false. Otherwise the result is true when the uri differs from the last
     * stored one, including the case where none has been stored yet.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }
    
    /**
     * May be called from a lookup callback off the main thread. The task fields are cleared at
     * once, and the dialog work is posted to the handler. showingTrackInfo must be true before
     * showDialog, because onPrepareDialog fills the views only when it is set.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * A non-empty lookup result produces a title with the item title, a blank line and the song
     * title, plus a stream summary of online status, current and unique listeners, peak, maximum
     * and bitrate, one per line. Otherwise the plain title is used and the stream section is
     * emptied. Artist, album and year are always cleared, which hides those sections.
     */
    private void setTrackInfo(AudioItem item, LookupResult result) {
        if (result != null && result != LookupResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                trackTitle = item.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        }
        else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Reconciles the cache records with the disk and with the player, off the UI thread. Each
     * cached item recorded as downloaded whose file is gone, or whose storage is unmounted, is
     * marked not downloaded. With the audio service bound, stale playing statuses are set to
     * STOPPED and the current item gets PLAYING, STREAMING or PAUSED. The loop stops at
     * cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        
        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist field is read once into a local, so the loop works on a single list
            // even if a broadcast replaces the field meanwhile.
            final Playlist playlist = Podcast27184.this.playlist;
            boolean cacheChanged = false;
            if (playlist != null && cacheService != null) {
                
                boolean storageMounted = StorageUtils.isExternalStorageMounted();
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                
                if (audioService != null) {
                    
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem temporaryItem = null;
                    if (isPlayingThisPlaylist) {
                        temporaryItem = audioService.getCurrentItem();
                    }
                    else {
                        // When the service is playing another playlist, a placeholder item is
                        // used. The status updates for the current item also require
                        // isPlayingThisPlaylist, so they are skipped in that case.
                        temporaryItem = AudioItem.empty();
                    }
                    
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(temporaryItem);
                            
                            if (cacheService.contains(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    
                                    // A download counts as removed when storage is not mounted or
                                    // the file is absent. For example, with the card unmounted
                                    // every downloaded entry is cleared, even if its file would
                                    // return later.
                                    boolean removed = !(storageMounted && isCachedOnDisk(uri));
                                    
                                    if (removed) {
                                        cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                
                                CacheStatus oldCacheStatus = cacheItem.status;
                                // Queued downloads are requeued only when external storage is
                                // available, and only for remote items that are not live streams.
                                // The STOPPED branch is reached only when this QUEUED branch is
                                // not taken.
                                if (externalStorageAvailable && oldCacheStatus == CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // queue the download again
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((oldCacheStatus == CacheStatus.PLAYING || oldCacheStatus == CacheStatus.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            
                            // Runs whether or not the item has a cache entry, so the current
                            // track's status is set even before its first cache record exists.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheStatus.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheStatus.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the check against the disk runs and the
                    // playback statuses are left untouched.
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            
                            if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded
                                    && !(storageMounted && isCachedOnDisk(uri))) {
                                cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            
            return new Boolean(cacheChanged);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object cacheChanged) {
            // The background result is unboxed here. The rows are redrawn only if something
            // changed and the task was not cancelled, so a superseded task does not trigger a
            // redundant refresh.
            boolean changed = ((Boolean) cacheChanged).booleanValue();
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /** Drops the pending lookup, as showTrackInfo does first. */
    static void clearTrackInfoRequest(Podcast27184 podcast) {
        // Only the lookup fields are cleared. The dialog state and track text stay as they are.
        podcast.infoTask = null;
        podcast.pendingItem = null;
    }

    /** A newly shown track starts at the top of the info dialog. */
    static void refreshTrackInfoView(Podcast27184 podcast) {
        // onPrepareDialog posts a scrollTo with this value when the description section is shown,
        // so 0 puts the text at its top.
        podcast.trackInfoScrollY = 0;
    }

    /**
     * Takes the activity but neither reads nor changes any of its state.
     */
    static void logTrackInfoShown(Podcast27184 podcast) {
    }
}
