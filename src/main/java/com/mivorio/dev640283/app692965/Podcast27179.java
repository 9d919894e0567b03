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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item and
 * context-menu listener for PodcastListAdapter, which is why `this` is passed three times when the
 * adapter is built in setupRecyclerAdapter.
 */
public class Podcast27179 extends MivorioActivity implements View.OnClickListener,
        PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {
    // Static
    private static ParentChecker parentChecker = new ParentChecker();

    // Constants
    private static final String CACHE_NAME = "Podcast27179_cache.dat";

    /**
     * Keys in the activity's private preferences, written by savePlaybackState;
     * setupRecyclerAdapter reads the list index back to restore the scroll position after the
     * adapter is set or refreshed.
     */
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Actions sent when SetRingtoneService finishes; SetRingtoneReceiver is registered for both in
     * onStart.
     */
    private static final String BROADCAST_SET_RINGTONE_ERROR = "com.mivorio.dev640283.app692965.SetRingtoneService.ERROR";
    private static final String BROADCAST_SET_RINGTONE_SUCCESS = "com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET";

    /**
     * Request code for the write-settings screen opened by requestSettingsPermission;
     * onActivityResult reacts only to this code.
     */
    private static final int RINGTONE_SETTINGS_REQUEST = 50;
    /**
     * Name of the file the playlist manager loads from, saves to and writes after expanding; it
     * goes in every manager intent built here.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast27179_playlist.json";

    /**
     * Ids for the old managed-dialog API. Showing DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog
     * start the lookup, and its result is shown by DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Saved-state key for lastBadHtml, so a failed live-stream lookup is still remembered after
     * the activity is recreated.
     */
    private static final String KEY_LAST_BAD_HTML_RESPONSE = "LastBad7Html";

    /**
     * Preference key for the repeat mode, written by setRepeatMode as the enum name, for example
     * "ONE_TRACK".
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Used both as permission request codes and as the choice of sound type. Their values 1 to 3
     * are the same as context-menu groups 1 to 3, which pass them on to saveWithStoragePermission
     * or requestSettingsPermission.
     */
    private static final int PERMISSION_ERROR_RINGTONE = 1;
    private static final int PERMISSION_ERROR_NOTIFICATION = 2;
    private static final int PERMISSION_ERROR_ALARM = 3;

    /**
     * Marker for "no theme color chosen yet"; onCreate replaces it with the color from
     * ThemeHelper.
     */
    private static final int NO_THEME_COLOR = -1;
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * One saved-state key per trackInfo* field, written in onSaveInstanceState and read in
     * onCreate so an open info dialog shows the same text after recreation.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * KEY_GETTING_TRACK_INFO holds pendingTrack as a Parcelable; finding it on restore tells
     * onCreate that a lookup was under way.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    // Action to start audio service
    private static final String ACTION_AUDIO_START = "com.mivorio.dev640283.app692965.audio.action.START";

    // Theme color
    int themeColor = NO_THEME_COLOR;

    // Permission management
    private int pendingRequestCode = -1;
    /**
     * Works as a pair with pendingRequestCode: -1 in both means no sound-setting request is
     * waiting. The option is the playlist index taken from the context menu item id, kept across
     * the permission dialog and the settings screen.
     */
    private int pendingRequestOption = -1;

    // Services
    private AudioService audioService;
    /**
     * audioBindRequested is set as soon as bindService is called and audioBound only once the
     * connection arrives; bindAudioServiceIfIdle checks both so a second bind is not started while
     * the first is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Set from the binder in cacheConnection; many menu and task paths fall back to plain intents
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same bound/requested pair as for the audio service, checked in onStart and cleared in
     * onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a receiver is never registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheIndex cacheIndex;

    // Other member variables
    private int toolbarColor;
    /**
     * Last text given to showStatusText, saved under KEY_STATUS_TEXT and shown again in onCreate.
     */
    private String statusText;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created on first use in setRepeatMode and reused afterwards, so each repeat-mode change
     * updates one toast.
     */
    private Toast statusToast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * The list shown on screen. It is null until it is built in onCreate or delivered by a manager
     * broadcast, and it may be swapped for the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * True when the list comes from the playlist manager; it decides the save in onStop and the
     * reload in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, onServiceConnected or setupRecyclerAdapter plays index 0
     * once and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Means "start the spinner once the refresh item exists": startRefreshSpinner sets it when the
     * menu is not built yet, and onCreateOptionsMenu acts on it.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu; set in onCreate when the list is
     * expandable and kept across recreation.
     */
    private boolean refreshNeeded;

    // Status menu items
    private boolean ringtoneMenuEnabled = false;
    /**
     * Gates for context-menu groups 1 to 3. When a flag is false, onContextItemSelected still
     * consumes the selection but does nothing.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Shared by all instances; populateContextMenu adds the two download entries only when it is
     * true.
     */
    private static boolean downloadEnabled = false;
    /**
     * shareContextEnabled adds the Share entry (group 4) to each context menu; shareActionEnabled
     * pins the toolbar share item or removes it.
     */
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    // UI elements
    private TextView currentTimeView;
    /**
     * Looked up on first use by showStatusText and reset to null in playTrackAt and onStop, so the
     * next call finds the view again.
     */
    private TextView trackTitleView;

    /**
     * Holds the refresh item only while it is in the menu; the spinner methods do nothing to the
     * menu when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Only set to null in onStop; progressUpdater and the POSITION_CHANGED branch check it before
     * use.
     */
    private SeekBar progressSeekBar;
    /**
     * Toggled by blinkTimer on each run.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    // RecyclerView
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track info dialog
    private View trackInfoView;
    /**
     * Filled by applyTrackInfo and read by onPrepareDialog; a null or empty value hides that
     * section of the dialog, with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, set back to 0 for each new result and saved while
     * the dialog shows, so rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled;
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item waiting for its info lookup. onPrepareDialog of the progress dialog reads it, and
     * showTrackInfo, the error paths and onDestroy clear it.
     */
    AudioItem pendingTrack;
    /**
     * Uri of the last live stream whose lookup came back with a null result; isHtmlChanged
     * compares against it so that stream is not looked up again. It is volatile because lookup
     * callbacks may run off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task; cancelling the progress dialog and onDestroy cancel it.
     */
    Cancellable currentTask;

    // Cache task
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background color of -1 is ignored, so toolbarColor keeps whatever value it had.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev640283.app692965.R.string.Podcast27179_activity_title);
    }

    // Build name for analytics events
    private static String buildEventName() {
        // Gives "podcast_event": the literal is lower-cased and the suffix appended.
        return "Podcast".toLowerCase() + "_event";
    }

    // Service connection monitor
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Adopts the service once bound. If the service already holds a matching, non-empty list,
        // the activity takes the service's instance so its current index and state are shared; if
        // the service holds no list or an empty one, the activity's list is handed over. A service
        // holding some other list is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be the ServiceBinder returned by AudioService; any other binder
            // class makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioBound = true;

            // With no playlist yet, nothing is handed over here; the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast does it once the list arrives.
            if ((playlist != null) && (audioService != null)) {
                // Get the currently active playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object, and
                        // the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet, hand it the current one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                }
                // The cache sync starts after the handover so the task sees this list as the one
                // being played.
                startCacheSync(Podcast27179.this);

                // Plays index 0 only once: the flag is cleared right after.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The options menu depends on the service (goto_current_track visibility in
            // onPrepareOptionsMenu), so it is rebuilt now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service: on connect it asks for this screen's cache file, gives the
     * service to the adapter as its cache index and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            // The LOADED broadcast for CACHE_NAME, handled in AudioCacheServiceReceiver, starts
            // another sync and redraws the list once the cache is read.
            audioCacheService.requestCache(CACHE_NAME);

            // Same match test as isPlayingThisPlaylist, done inline.
            if ((audioService != null) && (playlist != null)
                    && (playlist.matches(audioService.getPlaylist()))) {
                audioService.setAutoStart(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The service itself is the adapter's CacheIndex, so rows read download status and
                // progress from it directly.
                adapter.setCacheIndex(audioCacheService);
            }

            // Both connections call startCacheSync, and each call cancels the previous task, so
            // only the latest task runs.
            startCacheSync(Podcast27179.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The adapter loses its cache index at once so rows stop reading the lost service;
            // audioCacheService itself is not set to null here.
            cacheBound = false;
            cacheIndex = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex((CacheIndex) null);
            }
        }
    };

    /**
     * Flips the visibility of the time view on each run; titleBlinkVisible starts false, so the
     * first run hides the view and the second shows it.
     */
    private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the service's playback position on the seek bar and as text; a position of -1 is shown
     * as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        Podcast27179.showCurrentTime(Podcast27179.this, Podcast27179.formatTimeOf(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        Podcast27179.showCurrentTime(Podcast27179.this, "0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Re-posts itself every 1000 ms only while the service is playing, so the
                        // chain ends when playback stops and must be posted again to restart.
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only for a non-null value that differs from lastBadHtml. Example: lastBadHtml null and
     * html "u1" gives true; after a failed lookup sets lastBadHtml to "u1", the same "u1" gives
     * false; a null html always gives false.
     */
    private boolean isHtmlChanged(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    private void showStatusText(String text) {
        // Save in member variable for onSaveInstanceState
        statusText = text;

        // Looked up on first use because the field is reset in playTrackAt and onStop.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev640283.app692965.R.id.track_title);
        }
        // Display
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Task callbacks may arrive off the main thread, so all dialog work is posted to handler.
     * currentTask and pendingTrack are cleared at once, which keeps onSaveInstanceState from
     * saving a lookup that has already finished.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        currentTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not only dismissed, so it is created again
                    // on the next lookup.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyTrackInfo(Podcast27179.this, item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A null result for a live stream is remembered by uri, so the next request
                    // for the same stream goes to LookupResult.empty() in onPrepareDialog instead
                    // of a new network lookup.
                    if (result == null && item.type.isLiveStream() && isHtmlChanged(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // Fills the track info fields from the item and the stream lookup result
    private static void applyTrackInfo(Podcast27179 activity, AudioItem item, LookupResult result) {
        // The result is compared by reference with LookupResult.empty(), so only a real lookup
        // result adds the song line and the statistics text.
        if ((result != null) && (result != LookupResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Show" and song title "Tune" give "Show", a blank line, then
            // "Tune"; an empty song title leaves just "Show".
            if (result.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }
            // Five lines joined by the line separator with none at the end: online or offline
            // (online is any non-zero value), current and unique listeners, peak, maximum, and
            // bitrate.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? activity.getString(com.mivorio.dev640283.app692965.R.string.metadata_status_online)
                            : activity.getString(com.mivorio.dev640283.app692965.R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(activity.getString(com.mivorio.dev640283.app692965.R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(activity.getString(com.mivorio.dev640283.app692965.R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(activity.getString(com.mivorio.dev640283.app692965.R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(activity.getString(com.mivorio.dev640283.app692965.R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always set empty here, so onPrepareDialog hides those three
        // sections; only title, statistics and description can show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * True only when the service exists, this activity has a list, and the service's list matches
     * it; the receivers and prev/next use it to decide whether to talk to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. Example:
     * title "Ep", artist "A", album "B", no date gives "Ep (A, B) " followed by the uri. Without a
     * title only the uri is used, and a null item gives the listening_to string with an empty
     * argument, which the Share menu case tests for.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.pubDate;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            StringBuilder builder = new StringBuilder(title);
            // The brackets appear only when at least one of artist, album or date is present; the
            // date is parsed by DateParser and formatted as an abbreviated date.
            if (hasArtist || hasAlbum || hasYear) {
                builder.append(" (");

                if (hasArtist) {
                    builder.append(artist);
                    if (hasAlbum) {
                        builder.append(", ");
                        builder.append(album);
                    }
                    if (hasYear) {
                        builder.append(", ");
                        int formatFlags = DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL;
                        builder.append(DateUtils.formatDateTime(Podcast27179.this, DateParser.parse(year).getTime(), formatFlags));
                    }

                } else if (hasAlbum) {
                    builder.append(album);
                    if (hasYear) {
                        builder.append(", ");

                        int formatFlags = DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL;
                        builder.append(DateUtils.formatDateTime(Podcast27179.this, DateParser.parse(year).getTime(), formatFlags));
                    }

                } else if (hasYear) {
                    int formatFlags = DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL;
                    builder.append(DateUtils.formatDateTime(Podcast27179.this, DateParser.parse(year).getTime(), formatFlags));
                }
                builder.append(")");
            }
            // The builder already holds a non-empty title, so one space always comes before the
            // uri.
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(item.uri);
            nowPlaying = builder.toString();

        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            // No title but a uri: the uri alone becomes the now-playing text.
            nowPlaying = item.uri;
        }
        // The built text is the format argument of listening_to, so its position in the final
        // sentence depends on that resource.
        return getString(com.mivorio.dev640283.app692965.R.string.listening_to, nowPlaying);

    }

    /**
     * Three routes: permission already granted sets the sound at once; permission missing with a
     * rationale to show opens the rationale dialog, whose OK asks for the permission; permission
     * missing otherwise asks at once. The request code and option are saved first because
     * onRequestPermissionsResult gets only the code back and reads the option from
     * pendingRequestOption.
     */
    private void saveWithStoragePermission(int requestCode, int option) {
        // Save request parameters to be available onRequestPermissionsResult
        pendingRequestCode = requestCode;
        pendingRequestOption = option;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The rationale's OK reuses pendingRequestCode, which still equals requestCode unless
            // something cleared it while the dialog was open.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(getString(com.mivorio.dev640283.app692965.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, told apart by `which`; Cancel
                                // and any other button clear the pending request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast27179.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        // Cancel saving operation if user presses 'Cancel' button
                                        pendingRequestCode = -1;
                                        pendingRequestOption = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel saving operation if the dialog is cancelled
                                pendingRequestCode = -1;
                                pendingRequestOption = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Any code other than the three sound types does nothing, but the pending pair is
            // still cleared below.
            switch (requestCode) {
                case PERMISSION_ERROR_RINGTONE: {
                    this.setTrackAsSound(option, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_ERROR_NOTIFICATION: {
                    setTrackAsSound(option, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ERROR_ALARM: {
                    setTrackAsSound(option, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Clearing after the work is done means a later settings result cannot repeat the
            // request.
            pendingRequestCode = -1;
            pendingRequestOption = -1;
        }
    }

    /**
     * Applies the mode to the service and the list and stores its enum name; the menu items pass a
     * null message so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Save value to service and playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Store value in preferences
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev640283.app692965.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                // commit writes at once and blocks until done, so the preference is stored before
                // the toast shows.
                editor.commit();
            }
        }
        // A null or empty message skips the toast entirely.
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    // ----------------- Broadcast receiver implementations -------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
         * list; NOT_LOADED falls back to expanding from resources; ERROR with ERROR_EXPANDING
         * stops the spinner; SAVED needs no action.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced: the new list goes to the service only if
                // the service holds no list or is playing the old one, so a service busy with some
                // other list keeps it.
                boolean setPlaylist = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)))) {
                    setPlaylist = true;
                }
                // Defaults are read before `playlist` changes, so the new list keeps the repeat
                // mode of the one it replaces.
                Playlist.RepeatMode defaultRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = currentShuffleMode();

                // Apply new list
                Playlist newPlaylist = Podcast27179_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    // Marks the track the service is playing in the new list and copies the
                    // service's state into it, so the rows show the right current track at once.
                    syncPlaylistFromService(Podcast27179.this, playlist);

                    setupRecyclerAdapter();
                    // A freshly loaded list is saved back through the manager; the EXPANDED branch
                    // does not save here because the expand intent already asks the manager to
                    // save after expanding.
                    savePlaylistToFile();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list fitting the age limit: the list is rebuilt from resources, which
                // also shows the refresh spinner.
                refreshPlaylistFromManager();

            } else if ("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, with the same rule for handing the list to the service.
                boolean setPlaylist = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))))
                    setPlaylist = true;

                Playlist.RepeatMode defaultRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = currentShuffleMode();

                // Apply new list
                Playlist newPlaylist = Podcast27179_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncPlaylistFromService(Podcast27179.this, playlist);
                    setupRecyclerAdapter();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no new list arrived.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not in the enum.
                String statusText = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING has an effect; other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All audio broadcasts are dropped unless the service is playing this activity's list, so
         * another list's progress and errors never reach this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);

                    // Inform list adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // A state change redraws every row, since any row's play indicator may have
                    // changed.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressSeekBar != null) {
                        // A missing seek position is read as 0, which moves the bar and the time
                        // text to the start.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);

                        progressSeekBar.setProgress(seekPosition);
                        Podcast27179.showCurrentTime(Podcast27179.this, Podcast27179.formatTimeOf(seekPosition));
                    }

                } else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title text, which is also saved for recreation
                    // through statusText.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Broadcast receiver for audio cache operations
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache-service broadcasts: status changes redraw the list; DOWNLOADED and
         * ALREADY_IN_CACHE may start playback; DELETED warns when the file belongs to this list;
         * LOADED for this screen's cache starts a sync; ERROR shows a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Inform list adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Nothing happens unless the uri is in this list; playlist.indexOf gives -1
                // otherwise, and also when there is no list.
                String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int itemIndex = -1;
                    if (playlist != null) {
                        itemIndex = playlist.indexOf(uri);
                    }
                    if (itemIndex != -1) {
                        // Only downloads that asked for autoplay start playing; the fallback
                        // intent in the "Download and play" menu case sets this extra to true.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoStart(true);
                            }
                            // Playback is started by intent with the list index, so it works even
                            // when the service is not bound yet.
                            Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
                                    Podcast27179.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                            startService(playIntent);

                            // Binds afterwards so the activity gets the service reference for
                            // later broadcasts and menus.
                            bindAudioServiceIfIdle();
                        }
                    }
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast shows only for files of this list, since other screens may share the
                // cache service.
                String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    if (playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast27179.this,
                                com.mivorio.dev640283.app692965.R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
                // Other screens' cache files also broadcast LOADED, so only CACHE_NAME triggers a
                // sync here.
                String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
                if ((filename != null) && (filename.equals(CACHE_NAME))) {
                    startCacheSync(Podcast27179.this);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty message is not shown.
                String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast27179.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    // Broadcast receiver for set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_SET_RINGTONE_SUCCESS.equals(action)) {
                // nothing for now
            } else if (BROADCAST_SET_RINGTONE_ERROR.equals(action)) {
                // nothing for now
            }
        }
    }
    // --------------- End of broadcast receiver implementations --------------

    // ----------------- Class implementation methods -------------------------

    private static void syncPlaylistFromService(Podcast27179 activity, Playlist playlist) {
        // Brings `playlist` in line with the service before handing it over. If the service's list
        // is another object that does not match, the method returns early and nothing is handed
        // over; otherwise the service's current track is looked up in `playlist` and marked, and
        // the service's state is copied in. Every other path ends by giving `playlist` to the
        // service.
        if ((activity.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.sameAs(activity.playlist)) {
                    // Service plays some other list, leave it alone
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // The service's own index is trusted only when the item at that index is the
                    // service's current item. Example: index 3 holding X while the service plays Y
                    // makes the code search the new list for Y, first as an item and then by its
                    // uri; if neither is found, nothing is marked.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if ((playingIndex == -1) ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(playingIndex),
                                    activity.audioService.getCurrentItem())) {
                        AudioItem currentTrack = activity.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Search the new list for the track the service is playing
                            playingIndex = playlist.indexOf(currentTrack);
                            if (playingIndex == -1) {
                                playingIndex = playlist.indexOf(currentTrack.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // Mark current track on output list
                    if (playlist.isValidIndex(playingIndex)) {
                        playlist.setCurrentIndex(playingIndex);
                    }
                }

                // The playback state is copied whether or not the lists matched. The context menu
                // reads playlist.state, so it reflects the service only through this copy.
                playlist.state = activity.audioService.getState();
            }

            // Reached with a null servicePlaylist too, so a service without a list receives this
            // one.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 2;
        }
    }

    private static String formatTimeOf(int time) {
        return FormatUtils.formatTime(time);
    }

    private static void showCurrentTime(Podcast27179 player,
                                        String text) {
        // Looked up on first use; the method is static and takes the activity so progressUpdater
        // and the receiver can share it.
        if (player.currentTimeView == null) {
            player.currentTimeView = (TextView) player.findViewById(com.mivorio.dev640283.app692965.R.id.time_current);
        }
        // Display
        if (player.currentTimeView != null) {
            player.currentTimeView.setText(text);
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no per-app write-settings grant, so the answer is true;
     * from 6.0 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * With the menu built, the refresh item's action view expands at once and the pending flag is
     * cleared; without it the flag is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the pending flag even when there is no item to collapse, so a later menu build does
     * not start a spinner that is no longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the manager to load PLAYLIST_FILE_NAME, passing the age limit in milliseconds; the
     * reply is one of the broadcasts handled by PlaylistManagerReceiver, where NOT_LOADED leads to
     * a rebuild from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.action.LOAD",
                null, this, Podcast27179_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The list reaches the manager through the static setter, not the intent, so it is set before
     * the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.action.SAVE",
                null, this, Podcast27179_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast27179_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each call cancels the previous task, creates a new one and stores it in cacheSyncTask for
     * onStop to cancel. The task is an inner class, hence activity.new.
     */
    private static void startCacheSync(Podcast27179 activity) {
        if (activity.cacheSyncTask != null) {
            activity.cacheSyncTask.cancel(true);
        }
        activity.cacheSyncTask = activity.new CacheSyncTask();
        if (activity.cacheSyncTask != null) {
            activity.cacheSyncTask.execute();
        }
    }

    // Whether the cache service has the downloaded file for the uri on storage
    private static boolean isCachedFile(Podcast27179 activity, String uri) {
        // Returns false when there is no cache service or the uri is null or empty, before
        // getFilePath is reached.
        return (activity.audioCacheService != null) &&
                (uri != null) && (uri.length() > 0) &&
                new File(activity.audioCacheService.getFilePath(uri)).exists();
    }
    // --------------------- End of class Implementation methods-------------------------

    // --------------------- Async task implementations ---------------------------------

    // Task that cleans up previously downloaded files and fixes
    // reported file status to match the current playlist.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Returns whether any download flag or status was changed, and onPostExecute redraws the
         * list only then.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread and reads audioService and audioCacheService straight from
            // the activity, and the playlist as it was when the task began. The loop checks
            // isCancelled() before each item, so the cancel in onStop stops it between items.
            final Playlist playlist = Podcast27179.this.playlist;
            boolean changed;

            if ((playlist != null) && (audioCacheService != null)) {
                // Rule for an item flagged as downloaded: the flag stays only when storage is mounted
                // and the file still exists on storage. For example, keepCache true with
                // the file gone clears the flag, and keepCache false always clears it.
                boolean keepCache = StorageUtils.isExternalStorageMounted();
                boolean wifiOnly = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    // When the service plays another list, nowPlaying is AudioItem.empty(), so
                    // item.isSameAs(nowPlaying) below serves as "not the playing item".
                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    AudioItem nowPlaying = playingThisList ? audioService.getCurrentItem() :
                            AudioItem.empty();

                    // With the service known, each item gets up to three steps: the download-flag
                    // cleanup, requeueing or resetting its cache status, and finally setting the
                    // playing item's status from the live service. Example: current item A
                    // streaming becomes STREAMING, while item B still marked PLAYING is set to
                    // STOPPED.
                    int size = playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThisItem = item.isSameAs(nowPlaying);

                            // The first two steps apply only to uris the cache knows; the third
                            // below sets a status even for an uncached uri.
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Clean up downloaded files per settings
                                if (cacheItem.downloaded && !(keepCache && isCachedFile(Podcast27179.this, uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // When storage can be written, a queued item that can be downloaded and is
                                // not a live stream is passed to download again. The arguments are
                                // the same as those of the plain Download menu action.
                                if (wifiOnly && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheStatus.STREAMING)) &&
                                        (!playingThisList || !playingThisItem)) {
                                    // Reset items that are no longer playing
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only the track the service is playing on this list gets a fresh
                            // status; a service that is neither playing nor paused leaves it as
                            // the earlier steps set it.
                            if ((playingThisList) && (playingThisItem)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download-flag cleanup runs; play statuses
                    // are left untouched because there is no playing track to compare against.
                    int size = playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            // Clean up downloaded files per settings
                            if (audioCacheService.contains(uri) &&
                                    audioCacheService.getItem(uri).downloaded &&
                                    (!(keepCache && isCachedFile(Podcast27179.this, uri)))) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task, or one that changed nothing, leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if ((!isCancelled()) &&
                    (changed.booleanValue()) &&
                    (recyclerView != null)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    // --------------------------- End of task implementations ---------------------------

    // --------------------------- Option menus, context menus and dialogs ---------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu: the share item is pinned as an always-shown action or removed,
        // and the refresh item is kept, and remembered for the spinner, only when refreshNeeded is
        // true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev640283.app692965.R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.mivorio.dev640283.app692965.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.mivorio.dev640283.app692965.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev640283.app692965.R.id.share);
        }

        // refreshMenuItem is captured here because the spinner methods work on this item.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(com.mivorio.dev640283.app692965.R.id.refresh);

            // A spinner asked for before the menu existed starts now.
            if ((refreshInProgress)) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev640283.app692965.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * handled starts true; cases that cannot act set it false so the superclass gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case com.mivorio.dev640283.app692965.R.id.refresh: {
                // The scroll position and state are saved first, so the list returns to the same
                // place when the expanded list arrives and setupRecyclerAdapter scrolls back.
                savePlaybackState();
                refreshPlaylistFromManager();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case com.mivorio.dev640283.app692965.R.id.preferences: {
                Intent preferencesActivity = new Intent(this,
                        PodcastPreferences.class);
                startActivity(preferencesActivity);
                break;
            }
            // Opens the episode screen at the current index only when the service plays this list;
            // otherwise a toast says there is no current track. onPrepareOptionsMenu uses the same
            // test to show the item.
            case com.mivorio.dev640283.app692965.R.id.goto_current_track: {
                boolean foundIt = false;
                if ((playlist != null) &&
                        (audioService != null)) {

                    boolean playingThisList = playlist.matches(audioService.getPlaylist());
                    int targetIndex = playlist.getCurrentIndex();

                    // The episode screen gets the index as an extra and the list through the
                    // manager's static setter.
                    if (playingThisList && (targetIndex != -1)) {
                        foundIt = true;

                        Intent intent = new Intent(Podcast27179.this, Podcast27179_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", targetIndex);

                        Podcast27179_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!foundIt) {
                    // No current track or track not in list
                    Toast.makeText(this, com.mivorio.dev640283.app692965.R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Both shuffle cases leave handled false, so the superclass receives these items.
            case com.mivorio.dev640283.app692965.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case com.mivorio.dev640283.app692965.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            // The three repeat items need a playlist; without one the superclass gets the item. No
            // toast is shown because the message is null.
            case com.mivorio.dev640283.app692965.R.id.repeat_mode_off: {
                // Turn repeating off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case com.mivorio.dev640283.app692965.R.id.repeat_mode_single: {
                // Set audio player to repeat current song
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case com.mivorio.dev640283.app692965.R.id.repeat_mode_all: {
                // Set audio player to repeat current playlist
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Stop goes through an intent built from the service's own action and class, so it
            // needs the bound service only to build the intent.
            case com.mivorio.dev640283.app692965.R.id.stop: {
                if (audioService != null) {
                    Intent tempIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(tempIntent);
                }
                break;
            }
            // The share text is taken from, in order: the service's now-playing text plus the
            // current item's uri, then the list's current item through buildNowPlayingText, then
            // the app display name as the last choice.
            case com.mivorio.dev640283.app692965.R.id.share: {
                // Build now playing text to share
                String shareText = "";

                if ((audioService != null) &&
                        (audioService.hasTrack())) {

                    // Now-playing text equal to the no_track string is treated as empty, so only
                    // the uri is shared.
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0) &&
                            (!currentTrackTitle.equals(getString(com.mivorio.dev640283.app692965.R.string.no_track)))) {
                        shareText = getString(com.mivorio.dev640283.app692965.R.string.listening_to,
                                currentTrackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        // Example: now-playing "Ep 1" and uri "u" give the listening_to text for
                        // "Ep 1", a space, then "u".
                        shareText += currentItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the service has no track but the list has a current index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }

                // Both sources empty: the app's display name for the current theme color goes into
                // the listening_to text.
                if (shareText.length() == 0) {
                    shareText = getString(com.mivorio.dev640283.app692965.R.string.listening_to,
                            ThemeHelper.getDisplayName(Podcast27179.this, themeColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Delegates to the shared checker with the fixed argument "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(com.mivorio.dev640283.app692965.R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result becomes the shuffle mode of freshly built lists and of lists delivered by the
     * manager. The local starts as SEQUENTIAL, and the fallbacks below apply only when it is null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode regularShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (regularShuffleMode == null) {
            if (playlist != null) {
                regularShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                regularShuffleMode = audioService.getShuffleMode();
            } else {
                regularShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return regularShuffleMode;
    }

    /**
     * OFF when there is no list yet; the PLAYLIST_LOADED and PLAYLIST_EXPANDED branches read it
     * before replacing the list, so the old mode carries over.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Rebuilds the list through the manager: a starting list with path, kind, modes and episode
     * class is set as the manager's current list, the four resource-array ids are sent to be
     * expanded, and the manager is told to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void refreshPlaylistFromManager() {
        Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast27179_PlaylistManager.class);

        // This builder gets no resource arrays, unlike the one in onCreate; the track data comes
        // from the array ids in the intent.
        Playlist.PlaylistBuilder startingList = new Playlist.PlaylistBuilder(this);
        startingList.path = "Podcast27179/podcast_playlist_692965_640283_27179";
        startingList.kind = Playlist.PlaylistKind.MANUAL;
        startingList.shuffleMode = currentShuffleMode();
        // OFF here is replaced by currentRepeatMode() when the expanded list arrives in the
        // receiver.
        startingList.repeatMode = Playlist.RepeatMode.OFF;
        startingList.itemClassName = "com.mivorio.dev640283.app692965.Podcast27179_Episode";

        // Set before startService because the list travels through the static setter, not the
        // intent.
        Podcast27179_PlaylistManager.setCurrentPlaylist(startingList.build());

        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev640283.app692965.R.array.Podcast27179_track_files);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev640283.app692965.R.array.Podcast27179_track_titles);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev640283.app692965.R.array.Podcast27179_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev640283.app692965.R.array.Podcast27179_track_types);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context is used for the intent, which ties it to no activity instance.
        startService(intent);

        // Started after the request, so a menu that is not built yet picks the spinner up through
        // refreshInProgress.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps in the new list and cache service. It
     * then restores the saved scroll position, 0 when none was saved, and handles a pending
     * autoplay.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            // Create adapter and bind it to data set
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PodcastListAdapter(this,
                        this, this, playlist, audioCacheService, com.mivorio.dev640283.app692965.R.layout.podcast_list_row_podcast27179);
                recyclerView.setAdapter(adapter);
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheIndex(audioCacheService);
                    }
                }
            }

            // getPreferences is the activity's own preference file, the same one savePlaybackState
            // writes.
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt(SAVED_STATE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Index 0 plays if the service is preparing, or paused on some other list. The flag is
            // cleared only when both the list and the service exist, so without a service it waits
            // for onServiceConnected.
            if (autoPlayPending) {
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isPreparing()) ||
                            ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a list exists,
     * its state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // NO_POSITION comes back when no row is fully visible, for example while the list is
            // empty.
            int completionItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completionItem == RecyclerView.NO_POSITION) {
                completionItem = 0;
            }
            // Save state
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {

                    // Save current scroll position in list
                    editor.putInt(SAVED_STATE_LIST_INDEX, completionItem);

                    // Save player state and current track
                    if (playlist != null) {
                        // The state name is written as the enum constant name of playlist.state.
                        editor.putString(SAVED_STATE_PLAYER_STATE, playlist.state.name());
                        editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A negative index is ignored. The episode screen is opened through AdHelper, which receives
     * the launch intent wrapped in an AdLaunchAction.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast27179_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);

            // The screen reads the list from the manager's static field, so it is set before
            // launch.
            Podcast27179_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.launch(this, new AdLaunchAction(this, intent));
        }
    }

    /**
     * Builds the context menu for one row. Each entry's item id is the row index and its group id
     * is the action code read by onContextItemSelected: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. An invalid
     * index gives an empty menu.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        // Without a cache service only the share entry can be added.
        if ((playlist != null) &&
                (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(com.mivorio.dev640283.app692965.R.string.audio_context_menu_title);
            }

            // The first branch is for remote files that are not cached; everything else, including
            // a null item, uses the local/cached layout below.
            if (audioCacheService != null) {
                if ((item != null) &&
                        item.isRemote() &&
                        (!item.isLocal()) &&
                        (!audioCacheService.isCached(item.uri))) {
                    // Remote file that is not cached
                    if (downloadEnabled) {
                        // Download entries need downloadEnabled and a cache status that allows it;
                        // "download and play" is also left out while the uri is streaming.
                        boolean downloadActionIsVisible = isDownloadActionAvailable(audioCacheService, item.uri);
                        if (downloadActionIsVisible) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0,
                                        com.mivorio.dev640283.app692965.R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0,
                                    com.mivorio.dev640283.app692965.R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel shows only while the uri's status is DOWNLOADING.
                    boolean cancelActionIsVisible = (audioCacheService != null) &&
                            (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (cancelActionIsVisible) {
                        menu.add(13, index, 0,
                                com.mivorio.dev640283.app692965.R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the uri is already streaming, downloading,
                    // downloaded or playing.
                    if (isStreamActionAvailable(audioCacheService, item.uri)) {
                        menu.add(14, index, 0,
                                com.mivorio.dev640283.app692965.R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrack needs the service on this same playlist and
                    // isCurrentIndex(index) true.
                    boolean isCurrentTrack = false;

                    if ((audioService != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index))) {
                        isCurrentTrack = true;
                    }

                    // This branch reads live state from audioService. The second branch reads the
                    // copy kept in playlist.state.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0,
                                com.mivorio.dev640283.app692965.R.string.audio_context_menu_pause);
                    }
                    // Player is playing or paused
                    if (isCurrentTrack &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        menu.add(17, index, 0,
                                com.mivorio.dev640283.app692965.R.string.audio_context_menu_stop);

                        // On the current track, rewind needs a live position above 0; on other
                        // tracks it needs a saved progress above 0.
                        if ((audioService != null) &&
                                (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0,
                                    com.mivorio.dev640283.app692965.R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a track that is not current, the cache's saved progress for the uri
                        // decides whether rewind shows.
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0,
                                    com.mivorio.dev640283.app692965.R.string.audio_context_menu_rewind);
                        }
                    }

                } else {
                    // Local and already cached file options menu layout

                    boolean isCurrentTrack = false;
                    if ((audioService != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index))) {
                        isCurrentTrack = true;
                    }

                    // The local/cached layout reads the copy of the state that
                    // syncPlaylistFromService stores in the list, not the service.
                    AudioService.PlaybackState playerState = playlist.state;
                    // Example: the current track with state Paused gets Play and Stop, plus Rewind
                    // when its position is above 0, but not Pause; a track that is not current
                    // gets Play and possibly Rewind.
                    if (!isCurrentTrack || (playerState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, index, 0,
                                com.mivorio.dev640283.app692965.R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if ((playerState == AudioService.PlaybackState.Playing) ||
                                (playerState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, 0,
                                    com.mivorio.dev640283.app692965.R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0,
                                    com.mivorio.dev640283.app692965.R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) &&
                                (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0,
                                    com.mivorio.dev640283.app692965.R.string.audio_context_menu_rewind);
                        }

                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0,
                                    com.mivorio.dev640283.app692965.R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for files that are in the cache.
                    if ((item != null) &&
                            (audioCacheService.isCached(item.uri))) {
                        menu.add(19, index, 0,
                                com.mivorio.dev640283.app692965.R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added at the end for any valid index, whatever the cache state.
            if (shareContextEnabled) {
                menu.add(4, index, 0,
                        com.mivorio.dev640283.app692965.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Marks the index as current first so the rows highlight it, then takes the item from the
     * adapter. Playback starts only with both an item and the service; the intent carries the
     * index and any saved position.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, not the list; the two hold the same list after
        // setupRecyclerAdapter.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", index);

            // Resume from the saved position
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                // A saved position of 0 is still sent; only a negative value leaves SEEK_TO out.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // The title view is looked up again next time it is needed.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the service is not bound yet, and
            // audioBindRequested keeps bindAudioServiceIfIdle from binding again.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Saves the request, explains why, and on OK opens the system write-settings screen for this
     * package; onActivityResult continues from there using the saved pair.
     */
    private void requestSettingsPermission(int requestType, int option) {
        pendingRequestCode = requestType;
        pendingRequestOption = option;

        showPermissionRationale(getString(com.mivorio.dev640283.app692965.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri tells the settings screen which app's grant to
                                // show.
                                intent.setData(Uri.parse("package:com.mivorio.dev640283.app692965"));
                                startActivityForResult(intent, RINGTONE_SETTINGS_REQUEST);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                // Cancel saving operation if user presses 'Cancel' button
                                pendingRequestCode = -1;
                                pendingRequestOption = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel saving operation if the dialog is cancelled
                        pendingRequestCode = -1;
                        pendingRequestOption = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by `which`; dismissing with back
     * or a tap outside goes to the cancel listener.
     */
    private void showPermissionRationale(String text,
                                         DialogInterface.OnClickListener onActionHandler,
                                         DialogInterface.OnCancelListener onCancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onActionHandler)
                .setNegativeButton(android.R.string.cancel, onActionHandler)
                .setOnCancelListener(onCancelHandler)
                .create()
                .show();
    }

    // Implement menu item click handlers
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatch is by group id, and the item id is the playlist index set in populateContextMenu. An
        // item id of -1 and unknown groups go to the superclass. In groups 1 to 3, a false
        // *MenuEnabled flag consumes the selection without doing anything.
        boolean handled = false;

        if (item.getItemId() != -1) {
            switch (item.getGroupId()) {
                // Set as ringtone
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Without the write-settings grant the settings screen comes first, and
                        // onActivityResult then calls saveWithStoragePermission with the saved
                        // code and option.
                        if (canWriteSettings()) {
                            saveWithStoragePermission(PERMISSION_ERROR_RINGTONE, item.getItemId());

                        } else {
                            requestSettingsPermission(PERMISSION_ERROR_RINGTONE, item.getItemId());
                        }
                    }
                    handled = true;
                    break;
                }
                // Set as notification sound
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(PERMISSION_ERROR_NOTIFICATION, item.getItemId());

                        } else {
                            requestSettingsPermission(PERMISSION_ERROR_NOTIFICATION, item.getItemId());
                        }
                    }
                    handled = true;
                    break;
                }
                // Set as alarm sound
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(PERMISSION_ERROR_ALARM, item.getItemId());

                        } else {
                            requestSettingsPermission(PERMISSION_ERROR_ALARM, item.getItemId());
                        }
                    }
                    handled = true;
                    break;
                }
                // Share
                case 4: {
                    if (shareContextEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // A text equal to listening_to with an empty argument means the
                                // item had neither title nor uri, so the app display name is
                                // shared instead.
                                String shareText = nowPlaying.equals(
                                        getString(com.mivorio.dev640283.app692965.R.string.listening_to, ""))
                                        ? getString(com.mivorio.dev640283.app692965.R.string.listening_to,
                                        ThemeHelper.getDisplayName(Podcast27179.this, themeColor)) : nowPlaying;
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        com.mivorio.dev640283.app692965.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev640283.app692965.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    handled = true;
                    break;
                }
                // Track info
                case 6: {
                    // Storing the item and showing the progress dialog is enough: onPrepareDialog
                    // starts the lookup for pendingTrack.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                }
                // Download and play
                case 11: {
                    // Only remote items that are not live streams can be downloaded. With the
                    // service bound the download call is direct; otherwise an intent with AUTOPLAY
                    // true starts the cache service, and its DOWNLOADED broadcast then starts
                    // playback in AudioCacheServiceReceiver.
                    final int index = item.getItemId();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) &&
                                audioItem.isRemote() &&
                                (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                // The plain Download case makes the same call with false as its
                                // last argument.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                // Download
                case 12: {
                    // Same checks as download-and-play, with AUTOPLAY false on the fallback
                    // intent.
                    final int index = item.getItemId();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) &&
                                audioItem.isRemote() &&
                                (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = null;
                                intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancel download
                case 13: {
                    // Cancel needs the bound cache service; without it the selection is consumed
                    // and nothing happens.
                    final int index = item.getItemId();
                    if ((playlist != null) &&
                            (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Stream
                case 14: {
                    // Stream and Play both go through playTrackAt; any difference is left to the
                    // service and the cache.
                    int index = item.getItemId();
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                // Play
                case 15: {
                    final int index = item.getItemId();
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                // Pause
                case 16: {
                    final int index = item.getItemId();

                    // Service and track must both still be running
                    boolean playingThisList = false;
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index))) {
                        playingThisList = true;
                    }
                    // Pause is sent only if the service plays this list and isCurrentIndex(index)
                    // holds; otherwise the choice is ignored.
                    if (playingThisList) {
                        // Pause is sent only when the service plays this list and this row is its
                        // current index.
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                // Stop
                case 17: {
                    final int index = item.getItemId();

                    // Service and track must both still be running
                    boolean playingThisList = false;
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index))) {
                        playingThisList = true;
                    }
                    if (playingThisList) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                // Rewind
                case 18: {
                    // For the current track of this list, the service seeks to 0 and the saved
                    // progress is cleared; for any other track only the saved progress is cleared,
                    // and that needs the cache service. Both need audioService to be non-null, and
                    // the list is redrawn only when something was reset.
                    final int index = item.getItemId();

                    // Without the audio service even the saved progress is left unchanged.
                    if ((audioService != null) &&
                            (playlist != null)) {
                        boolean rewound = false;

                        boolean playingThisList = false;
                        if ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(index))) {
                            playingThisList = true;
                        }
                        if (playingThisList) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            // Reset the saved position of the track
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }

                        // The redraw updates the row's rewind and progress display.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Delete downloaded file
                case 19: {
                    // Deletes directly through the bound cache service or with a DELETE intent;
                    // the DELETED broadcast then shows a toast if the file belongs to this list.
                    final int index = item.getItemId();

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);

                            } else {
                                Intent intent = null;
                                intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Unknown groups return the superclass result directly instead of setting handled.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK and cancel both clear
     * showingTrackInfo; the progress dialog is indeterminate, and cancelling it cancels the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(com.mivorio.dev640283.app692965.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev640283.app692965.R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface inUseDialog, int inUseWhich) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false; }
                        })
                        .create();

                break;
            }
            // This dialog is removed after each lookup, so it is built anew each time.
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev640283.app692965.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel handler acts only while a task is running; a cancel after the result
                // arrived finds currentTask already null.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the view from the trackInfo* fields;
     * for the progress dialog it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // After recreation the restored flag and strings fill the new view, so the dialog
            // shows the same content.
            if (showingTrackInfo && (trackInfoView != null)) {

                // Each of the five sections follows one rule: a non-empty value shows the heading,
                // divider and text; an empty or null value hides all three with GONE.
                TextView text = ((TextView) trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.title_text));
                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(com.mivorio.dev640283.app692965.R.string.track_has_no_title));
                    }
                }

                // Artist, album and year are set empty by applyTrackInfo, so these sections are
                // hidden whenever it filled the fields.
                View heading = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.artist_heading);
                View divider = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.artist_line);
                text = ((TextView) trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.artist_text));
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {

                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.album_heading);
                divider = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.album_line);
                text = ((TextView) trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.album_text));
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.year_heading);
                divider = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.year_line);
                text = ((TextView) trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.year_text));
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.shoutcast_line);
                text = ((TextView) trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.shoutcast_text));
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.description_heading);
                divider = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.description_line);
                text = ((TextView) trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.description_text));
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the text has been laid out; scrolling
                        // before layout would have no content height to move in.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Three lookup routes: a live stream uses AudioListeners unless its uri failed last
            // time; an asset is read through a file descriptor; any other item uses
            // RemoteInfoTask. Each route ends in showTrackInfo, which closes this dialog.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the lookup and shows the dialog with
                    // LookupResult.empty(), which applyTrackInfo treats like no result.
                    if (isHtmlChanged(item.uri)) {
                        pendingTrack = item;

                        // onResult passes the lookup result through; onError shows the status text
                        // in a toast, then shows the dialog from the item alone.
                        AudioListeners task = new AudioListeners(new AudioListeners.Listener() {

                            public void onPreExecute() {
                            }


                            public void onBackProgressUpdate(long currentBytes) {
                            }

                            @Override
                            public void onResult(LookupResult result) {
                                showTrackInfo(item, result);
                            }


                            public void onBackCancelled() {
                            }

                            @Override
                            public void onError(final String statusText, int code) {
                                // Cleared right away so a cancel that comes late finds nothing to
                                // cancel.
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(Podcast27179.this,
                                                    statusText,
                                                    Toast.LENGTH_LONG).show();
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        });

                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }

                } else {
                    // For items that are not live streams, both callbacks end in showTrackInfo
                    // with a null result, so the dialog shows the item's title and description.
                    pendingTrack = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        public void onPreExecute() {
                        }


                        public void onBackProgressUpdate(long currentBytes) {
                        }

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, null);
                        }


                        public void onBackCancelled() {
                        }


                        public void onBackError(final String statusText) {
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(Podcast27179.this,
                                                statusText,
                                                Toast.LENGTH_LONG).show();
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the app's assets, under the list's folder when it has
                    // one.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;

                        try {
                            String audioUrl = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a
                            // null or empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                audioUrl = folder + "/" + audioUrl;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor; the catch clears the task and shows the dialog from
                            // the item alone.
                            AssetFileDescriptor afd = getAssets().openFd(audioUrl);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items are looked up by uri on the task's own thread.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No pending item, for example after recreation when the lookup had finished: the
                // progress dialog is just removed, posted so it is not removed while it is being
                // prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * False without a cache service, and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for
     * example STREAMING or STOPPED gives true.
     */
    private boolean isDownloadActionAvailable(AudioCacheService cacheService, String uri) {
        boolean available = false;

        if (cacheService != null) {
            available = true;
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
            if (cacheStatus == CacheItem.CacheStatus.QUEUED ||
                    cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                    cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                    cacheStatus == CacheItem.CacheStatus.PLAYING) {
                available = false;
            }
        }
        return available;
    }

    /**
     * False without a cache service, and for STREAMING, DOWNLOADING, DOWNLOADED and PLAYING;
     * QUEUED, unlike for download, gives true.
     */
    private boolean isStreamActionAvailable(AudioCacheService cacheService, String uri) {
        boolean available = false;

        if (cacheService != null) {
            available = true;
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
            if ((cacheStatus == CacheItem.CacheStatus.STREAMING) ||
                    (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) ||
                    (cacheStatus == CacheItem.CacheStatus.DOWNLOADED) ||
                    (cacheStatus == CacheItem.CacheStatus.PLAYING)) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Handles the transport buttons: play, pause and stop go to the service by intent; previous
     * and next use the service when it plays this list and otherwise move the list's own current
     * index; repeat cycles its mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev640283.app692965.R.id.play) {
                if (audioService != null) {
                    Intent intent = null;

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // Without a list the index is 0; a list with no current index sends its -1.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);

                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev640283.app692965.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev640283.app692965.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev640283.app692965.R.id.prev) {
                // When the service is not playing this list, previous only moves the highlighted
                // row; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev640283.app692965.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == com.mivorio.dev640283.app692965.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    // MANUAL is passed as the advance mode for a button press.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev640283.app692965.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev640283.app692965.R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                String message = "";

                Playlist.ShuffleMode newMode;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(com.mivorio.dev640283.app692965.R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(com.mivorio.dev640283.app692965.R.string.audio_shuffle_is_off);
                }
            } else if (id == com.mivorio.dev640283.app692965.R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode; without a list the cycle starts from OFF.
                Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.mivorio.dev640283.app692965.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.mivorio.dev640283.app692965.R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.mivorio.dev640283.app692965.R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * On return from the write-settings screen: if writing is now allowed and a request is
     * waiting, continue with the storage-permission step; otherwise drop the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RINGTONE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both values must be set, so a result with nothing waiting does nothing.
                if ((pendingRequestCode != -1) && (pendingRequestOption != -1)) {
                    saveWithStoragePermission(pendingRequestCode, pendingRequestOption);
                }

            } else {
                pendingRequestCode = -1;
                pendingRequestOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A grant for one of the three sound codes sets the sound for the saved index; a denial, or an
     * empty result when the request was interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_ERROR_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_ERROR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ERROR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingRequestOption, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those passed to the superclass, so no request is left
        // waiting.
        pendingRequestCode = -1;
        pendingRequestOption = -1;
    }

    /**
     * Shows goto_current_track only when the service plays this list and the list has a current
     * index, the same test its handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.mivorio.dev640283.app692965.R.id.goto_current_track);
        if (item != null) {
            if ((playlist != null) &&
                    (audioService != null)) {

                boolean playingThisList = playlist.matches(audioService.getPlaylist());
                int targetIndex = playlist.getCurrentIndex();

                if (playingThisList && (targetIndex != -1))
                    item.setVisible(true);
                else
                    item.setVisible(false);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index, not a live stream;
     * ringtones also need a phone type other than NONE. Each failed check shows its own toast. The
     * item, the list's folder and the type go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null) {
                    // Live streams cannot be set as a sound; the toast names the sound type asked
                    // for.
                    boolean isLive = trackItem.type.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this, getString(com.mivorio.dev640283.app692965.R.string.unable_to_set_live_stream,
                                soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony cannot use a ringtone
                        boolean corrupted = true;
                        TelephonyManager tm = (TelephonyManager)
                                    getSystemService(Context.TELEPHONY_SERVICE);

                        // When no TelephonyManager is returned, `corrupted` stays true and a
                        // ringtone is still allowed.
                        if (tm != null) {
                            corrupted = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        // Notification and alarm sounds skip the telephony check.
                        if ((corrupted) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);

                        } else {
                            Toast.makeText(this, com.mivorio.dev640283.app692965.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev640283.app692965.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev640283.app692965.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Display a status message using text of requested sound type
            Toast.makeText(this, getString(com.mivorio.dev640283.app692965.R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String soundTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.mivorio.dev640283.app692965.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(com.mivorio.dev640283.app692965.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(com.mivorio.dev640283.app692965.R.string.alarm_sound);
                break;
            default:
            	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }


    /**
     * Binds only when neither bound nor already requested; the request flag is set before binding
     * and cleared only in onStop.
     */
    private void bindAudioServiceIfIdle() {
        if ((!audioBound) && (!audioBindRequested)) {
            audioBindRequested = true;

            // The bind intent also carries the player type, just like the play intents.
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    // ----------------- Activity life cycle event handler overrides ----------

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, track_title, time_current and contentAdLayout
        // views that the rest of the activity looks up.
        setContentView(com.mivorio.dev640283.app692965.R.layout.audio_main);
    }

    /**
     * Sets up the list view, restores saved state, then chooses the list source: a manager load or
     * a direct build from resources, or, when the manager is already busy, waiting for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Toolbar
        setToolbarTitle(com.mivorio.dev640283.app692965.R.string.Podcast27179_activity_title);

        // findViewById returns null when the view is not in the layout, which would make the
        // setHasFixedSize call throw.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev640283.app692965.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // --------------- BEGIN SAVED INSTANCE STATE RESTORATION --------------- 
        if (themeColor == NO_THEME_COLOR) {
            // Set only when no color was chosen, so a color already set on this instance is kept.
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // True when a lookup was pending or the info dialog was showing before recreation.
        boolean displayingAnything = false;

        // A null bundle means a fresh start: all track-info fields stay null and the refresh flags
        // stay false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML_RESPONSE);

            pendingTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                displayingAnything = true;
            } else {
                displayingAnything = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        // Autoplay is turned off on each creation.
        autoPlayPending = false;

        // Only when the manager is idle does the activity start a load or build its own list.
        if (!Podcast27179_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev640283.app692965.R.array.Podcast27179_track_types,
                    com.mivorio.dev640283.app692965.R.array.Podcast27179_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; when a dialog or lookup was active
                // before recreation, 0 is passed instead.
                long maxAge = 24 * 60 * 60 * 1000;
                if ((showingTrackInfo) || (displayingAnything)) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);

            } else {
                // A list that is not expandable is built from the four resource arrays here and
                // shown at once, with no broadcast round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast27179/podcast_playlist_692965_640283_27179";
                Playlist.PlaylistBuilder startingList = builder.withResources(this,
                        com.mivorio.dev640283.app692965.R.array.Podcast27179_track_files,
                        com.mivorio.dev640283.app692965.R.array.Podcast27179_track_titles,
                        com.mivorio.dev640283.app692965.R.array.Podcast27179_track_descriptions,
                        com.mivorio.dev640283.app692965.R.array.Podcast27179_track_types);
                startingList.kind = Playlist.PlaylistKind.MANUAL;
                startingList.shuffleMode = currentShuffleMode();
                startingList.repeatMode = Playlist.RepeatMode.OFF;
                startingList.itemClassName = "com.mivorio.dev640283.app692965.Podcast27179_Episode";
                playlist = startingList.build();

                setupRecyclerAdapter();
            }
        } else {
            // While the manager is busy, no request is sent; only a fresh start works out
            // refreshNeeded, since a restart restores it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev640283.app692965.R.array.Podcast27179_track_types,
                        com.mivorio.dev640283.app692965.R.array.Podcast27179_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is only flagged here, because the menu does not exist yet during
            // onCreate.
            if (Podcast27179_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // --------------- END OF SAVED INSTANCE STATE RESTORATION --------------

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach to ad layout container
        LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev640283.app692965.R.id.contentAdLayout);
        // The banner is placed in the layout's ad container.
        AdHelper.loadBanner(this, adLayout);
        
        // Retrieve current display rotation
        WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The default display may be null, in which case displayRotation stays -1.
        Display display = m.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable lists, coming back from stopped refreshes the data: EXPANDED re-expands from
     * resources, SAVED reloads the file with a one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast27179_PlaylistManager.getStatus(this);
            // 86400000L is the same one-day limit onCreate builds as 24 * 60 * 60 * 1000.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromManager();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the four receivers; onStop undoes each step, so broadcasts
     * sent while stopped are missed and the next connection's cache sync brings the rows up to
     * date.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read current default playing mode (as a preference setting)
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound through the shared helper, the cache service inline below;
        // both use the bound/requested pair.
        bindAudioServiceIfIdle();

        // A fresh connection requests CACHE_NAME and starts a sync in cacheConnection.
        if ((!cacheBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Broadcast receivers
        if (cacheReceiver == null) {
            // The filter lists every action AudioCacheServiceReceiver compares against.
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640283.app692965.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_SET_RINGTONE_SUCCESS);
            filter.addAction(BROADCAST_SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }


    /**
     * Saves an expandable list unless the manager is busy with it, cancels the cache sync, unbinds
     * both services, unregisters the receivers, drops the cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist unless the manager is busy with it
        if (playlistExpandable &&
                (!Podcast27179_PlaylistManager.isSavingOrExpanding(this))) {

            // Skipping the save while the manager saves or expands keeps this older list from
            // overwriting its result.
            savePlaylistToFile();
        }

        // Cancelling here matters because the task reads the service fields that are unbound just
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A connection is unbound even when only requested, because bindService registers it
        // before onServiceConnected arrives; both flags are cleared so onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter drops the cache service before it is unbound, so rows stop reading it.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheIndex((CacheIndex)null);
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // Unregister broadcast receivers
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped and looked up again after restart.
        trackTitleView = null;

        progressSeekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Saves scroll position and state on every pause, so setupRecyclerAdapter can restore them
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels a running lookup and drops the service reference; the unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the last failed stream, dialog
     * state and text, refresh flags and status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(KEY_LAST_BAD_HTML_RESPONSE, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrolly = trackInfoView.findViewById(com.mivorio.dev640283.app692965.R.id.scrollview);
            if (scrolly != null) {
                trackInfoScrollY = scrolly.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // These three literal keys must match the ones read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Marks that the activity is going through a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    // -------------------------- End of life cycle overrides ------------------------

    // For the track-info helper classes Podcast27179_TrackLoadCallback, Podcast27179_ShowTrackInfo and
    // Podcast27179_ShowItemInfo.
    static void showTrackInfo(Podcast27179 podcast, AudioItem item, LookupResult result) {
        // Lets the track-info helper classes reach the private method, which posts the dialog work
        // to handler.
        podcast.showTrackInfo(item, result);
    }

    /**
     * Clears the task and pending item without touching any dialog that is showing.
     */
    static void clearTrackInfoDialog(Podcast27179 podcast) {
        podcast.currentTask = null;
        podcast.pendingTrack = null;
    }

    /**
     * Only the scroll offset is reset; the views are filled on the next onPrepareDialog.
     */
    static void updateTrackInfoViews(Podcast27179 podcast) {
        podcast.trackInfoScrollY = 0;
    }

    static void hideTrackInfo(Podcast27179 podcast) {
    }
}
