/*
 * A podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView through
 * PodcastListAdapter, and drives playback and downloads through two bound services, AudioService
 * and AudioCacheService. Where the resource track list is expandable, the playlist comes from the
 * Podcast27182_PlaylistManager service, which sends back LOAD and EXPAND results as broadcasts;
 * otherwise it is built straight from resource arrays in onCreate. The services are bound, and
 * four broadcast receivers registered, in onStart, and all of them are undone in onStop. Each
 * service connection reconciles the activity's playlist with the player's and restarts
 * CacheSyncTask, which brings the cache index into line with what is actually playing and stored.
 * Context menu actions carry the action in the group id and the track position in the item id.
 * Track info passes through a loading dialog whose prepare step starts a lookup task, whose result
 * reaches showTrackInfo and then the info dialog.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the transport buttons in the layout and for
 * PodcastListAdapter's row clicks and row context menus, so every user action on the list arrives
 * at a method of this class.
 */
public class Podcast27182 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{
    public Podcast27182()
    {
        super();
    }

    /**
     * Context menu actions, used as the group id of each menu item; the item id carries the row
     * position, and onContextItemSelected switches on the group id and reads the position back
     * from the item id.
     */
    private static final int CONTEXT_MENU_RING = 1;
    private static final int CONTEXT_MENU_NOTIFY = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_LOADING_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOADED = 19;
    /**
     * Gates the Download and Download-and-play entries in populateContextMenu; while it is false,
     * a remote uncached track offers only streaming, cancelling, playback and share entries.
     */
    private static boolean offlineCacheEnabled = false;
    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once, and onPrepareDialog runs
     * on every showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, the refresh spinner and the status text survive a configuration change.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Layout inflated by the setContentView() override, which the superclass calls; onCreate looks
     * up R.id.recycler in it right after super.onCreate returns.
     */
    private static final int pageResourceId = R.layout.audio_main;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Screen rotation read in onCreate; -1 means it has not been read yet.
     */
    private int displayRotation = -1;

    /**
     * Updated by onToolbarSwatchReady only when a real swatch colour arrives, that is, when the
     * colour is not -1.
     */
    private int toolbarColor;

    /**
     * Content view of DIALOG_TRACK_INFO, inflated once in onCreateDialog; onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog; showTrackInfo sets them and onPrepareDialog renders
     * them. A null or empty value hides its row, and all of them are saved in the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup is in flight. The lookup callbacks compare it by reference
     * against the item they started with, so clearing or replacing it makes them report cancelled.
     * It is saved in the bundle, and a restored value marks the dialog as still showing in
     * onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; the loading dialog's cancel listener and onDestroy cancel it, and a
     * null value makes the running callbacks report cancelled.
     */
    Cancellable trackInfoTask;
    /**
     * URI of the last live stream whose lookup ended with the empty LookupResult;
     * isLastBadHtmlChanged compares against it so a repeated request for that stream skips the
     * network query.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be visible; OK and cancel clear it, and a restored true
     * value makes onCreate start the playlist load with a maximum age of zero.
     */
    boolean showingTrackInfo;

    /** True if we are retaining this instance during a change-of-config */
    private boolean retainingInstance;

    /**
     * The refresh action, kept by onCreateOptionsMenu only while playlistRefreshPending is true;
     * null otherwise, in which case showRefreshProgress only records a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists.
     */
    private boolean playlistRefreshPending;
    /**
     * Whether the resource track list has to be expanded by the playlist manager; this choice
     * decides between the service-based load and the direct build in onCreate, and it controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the audio connection or updateListAdapter starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshOnResume;
    /**
     * Last text passed to showStatusText, saved and restored so the title line shows the same
     * message after recreation.
     */
    private String statusText;

    /**
     * The activity's playlist. When it matches the player's list, the audio connection replaces it
     * with the player's own instance, so the current index and state are shared with the player.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private CacheIndex cacheStatusTask;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Each receiver is non-null only while it is registered; onStart creates and registers the
     * null ones, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;

    private int flagsDefault = 0xDFFFFFFF;
    private int flagsOverride = 0xDFFFFFFF;

    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * audioBound is set by the connection callback, and audioBindRequested is set as soon as
     * bindService is called. Together they stop a second bind while one is pending, and onStop
     * unbinds when either flag is true.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean titleBlinkVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread; lookup callbacks
     * use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Runs when AudioService connects: it decides which playlist the player and the activity
     * share, then refreshes cache state and the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() can return null, so
            // audioService can still be null after this line; the branch below checks for it.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                // An empty player takes over this list; the player type and auto-start are set the
                // same way in every place this class hands a playlist to the player.
                if (playerList == null || playerList.size() == 0) {
                    // Player has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                }
                else {
                    // When the player already holds an equivalent list, the activity adopts the
                    // player's instance rather than replacing it, so the track and state the
                    // player is on carry over; a different, non-empty list in the player is left
                    // alone.
                    if (playlist.matches(playerList)) {
                        playlist = playerList;
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        // Now update the adapter from the player's playlist.
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerList);
                        }
                    }
                }

                // Only one CacheSyncTask runs at a time: the previous one is cancelled, and its
                // loop stops at its next isCancelled check, before a fresh one starts against the
                // new service state.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Starts the first track only once, when a resume-time start was requested before
                // the service was ready.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            // The visibility of goto_current_track depends on audioService, so the menu is rebuilt
            // once the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Runs when AudioCacheService connects: it loads the cache index file, hands the service to
     * the adapter as its cache index, and resynchronises the statuses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // Asks the service to load this activity's cache file; AudioCacheServiceReceiver's
            // LOADED branch checks for the same file name before resyncing.
            audioCacheService.requestCache("Podcast27182_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist playerList = audioService.getPlaylist();
                if (playlist.matches(playerList)) {
                    audioService.setAutoStart(true);
                }
            }

            // The adapter reads download and progress state through this index, so rows show cache
            // status only after this call.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(audioCacheService);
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
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect the adapter loses its cache index, so rows stop showing cache
            // state until the service connects again.
            cacheBound = false;
            cacheStatusTask = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex((CacheIndex) null);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27182_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Builds the share text for an item. For example, title "Ep 1", artist "Ann", album "Show" and
     * an empty pubDate give "Ep 1 (Ann, Show) " followed by the item's uri. With no artist or
     * album, the date appears alone in the brackets. With no title the text is the uri alone, or
     * empty when the uri is also empty. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The pubDate string is parsed by DateParser and shown as an
                            // abbreviated month date; the same formatting is repeated in the other
                            // two branches.
                            final int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), flags);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            final int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), flags);
                        }
                    } else if (hasYear) {
                        final int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), flags);
                    }
                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                s = title;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is passed through
     * Podcast27182_PlaylistManager's static setter, not through the intent, and only the index
     * goes in the extra; AdHelper decides when the launch runs. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast27182_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast27182_PlaylistManager.setPlaylist(playlist);
            AdHelper.launch(this, new AdLaunchAction(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row. The position becomes the item id of every entry. A
     * remote track that is neither local nor cached gets download, stream, cancel and transport
     * entries driven by the cache status; any other track gets play, pause, stop, rewind and
     * delete entries driven by playlist.state. Nothing is added unless the cache service is
     * connected, apart from Share.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                    if (offlineCacheEnabled) {
                        String fileName = item.uri;
                        // A status of null, meaning the cache does not know the file, still allows
                        // downloading; only a track that is queued, downloading, downloaded or
                        // playing is excluded.
                        CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(fileName) : null;
                        boolean canDownload = audioCacheService != null &&
                                cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING;

                        if (canDownload) {
                            // Download-and-play is not offered while the track is already
                            // streaming; a plain download still is.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = audioCacheService != null &&
                            audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                    if (isDownloading) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing, so a paused, stopped or unknown track can be
                    // streamed.
                    CacheItem.CacheStatus streamStatus = audioCacheService != null ? audioCacheService.getStatus(item.uri) : null;
                    boolean canStream = audioCacheService != null &&
                            streamStatus != CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING;

                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // A track counts as current only if the player holds this same list and the
                    // list's current index is this position; otherwise pause and stop would act on
                    // some other track.
                    boolean isSameList = audioService != null && playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isSameList && playlist.isCurrentIndex(position);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // Stop and rewind appear for the current track when it is playing or paused,
                    // and rewind only once the player position is past 0. For any other track,
                    // rewind appears when the cache has saved progress greater than 0 for its uri.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isSameList = audioService != null && playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isSameList && playlist.isCurrentIndex(position);
                    // This branch uses the playback state stored on the playlist, which
                    // syncWithServicePlaylist copies from the player, not a live query of the
                    // service.
                    AudioService.PlaybackState playbackState = playlist.state;

                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for tracks whose file the cache reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE_DOWNLOADED, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid position, independent of the service state.
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the transport buttons. Play, pause and stop are sent to the player as service
     * intents. Previous and next drive the player only when it holds this list; otherwise they
     * only move the list's own current index and redraw the rows, so nothing starts playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button hands this list to the player first, so the TRACK_INDEX
                    // extra refers to the same list; with no playlist the index falls back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Shown when there is neither a matching player list nor a local list to step
                    // through.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF; with no playlist the cycle starts from OFF, and setRepeatMode shows the
                // matching toast.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, and looks up the title view lazily,
     * because playTrack and onStop clear the cached reference.
     */
    private void showStatusText(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Reconciles cache statuses with the player and with storage off the UI thread. doInBackground
     * returns whether any status changed, and onPostExecute redraws the list only in that case. It
     * is started from both service connections and from the cache LOADED broadcast, and cancelled
     * in onStop.
     */
    final class CacheSyncTask extends AsyncTask <Void, Void, Boolean> {
        public CacheSyncTask()
        {
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            // Works on a snapshot of the playlist field, so a playlist swapped in by a broadcast
            // during the run does not change the list being walked.
            final Playlist playlist = Podcast27182.this.playlist;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // A downloaded flag survives only when external storage is mounted and the cached
                // file exists. For example, a track marked downloaded whose file was removed, or
                // any downloaded track while storage is unmounted, gets its flag cleared here.
                boolean ignoreCacheLimit = StorageUtils.isExternalStorageMounted();
                boolean queueDownloads = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the player is on another list, the empty AudioItem stands in for the
                    // current item, so the same-track test below fails for every track.
                    AudioItem item = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // The loop checks isCancelled on every pass, so cancel(true) from onStop or
                    // from a reconnect ends the walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);

                        if (trackItem != null) {
                            String fileName = trackItem.uri;
                            boolean sameTrack = trackItem.isSameAs(item);

                            if (audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                if (cacheItem.downloaded && !(ignoreCacheLimit && cachedFileExists(fileName))) {
                                    // Delete files over download limit
                                    audioCacheService.setDownloaded(fileName, false);
                                    changed = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads start only while external storage is available,
                                // and only for remote tracks that are not live streams.
                                if (queueDownloads && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Start queued downloads
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        audioCacheService.download(trackItem.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // Change playing or streaming to stopped
                                    if (!isPlayingThisPlaylist || !sameTrack) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current track then takes its status from the live
                            // player: STREAMING or PLAYING while playing, PAUSED while paused.
                            // When the player is stopped, the status set above stays.
                            if (isPlayingThisPlaylist && sameTrack) {
                                // Update cache status to match playback status
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);

                        if (trackItem != null) {
                            String fileName = trackItem.uri;

                            if (audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);

                                if (cacheItem.downloaded && !(ignoreCacheLimit && cachedFileExists(fileName))) {
                                    // Delete files over download limit
                                    audioCacheService.setDownloaded(fileName, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // A cancelled task, or a run with no changes, skips the redraw, so a task replaced
            // mid-run does not refresh the list with stale results.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    /**
     * Reacts to cache service broadcasts: it redraws the rows on status changes, starts playback
     * after an autoplay download, reports deletions and errors, and resyncs when this activity's
     * cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    int index = playlist != null ? playlist.indexOf(fileUri) : -1;
                    if (index != -1 &&
                            intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                        }

                        // The play intent names AudioService directly, so it works while
                        // audioService is still null; bindAudioService then connects so the screen
                        // can follow playback.
                        Intent serviceIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
                                Podcast27182.this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);
                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                // Only deletions of files that belong to this playlist produce a toast.
                if (fileUri != null && fileUri.length() > 0 && playlist != null && playlist.indexOf(fileUri) != -1) {
                    Toast.makeText(Podcast27182.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
                // Only the cache file requested in cacheConnection triggers a resync, so other
                // screens' cache loads are ignored.
                if (fileName != null && fileName.equals("Podcast27182_cache.dat")) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast27182.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: it adopts a loaded or expanded playlist, falls back
     * to expanding when nothing could be loaded, and stops the refresh spinner when expanding ends
     * or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the new list goes to
                // the player only when the player had no list or was already on this one, so a
                // different list in the player is left alone.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The repeat and shuffle choices are read from the old list and copied onto the
                // loaded one, so reloading does not reset them.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Podcast27182_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Save user playlist preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the player's current track and state into the new list before the
                    // adapter redraws it.
                    syncWithServicePlaylist(playlist);

                    updateListAdapter();
                    // A list loaded from file is saved back at once; the expanded branch below
                    // does not save it, because refreshPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the list is rebuilt by expanding the
                // resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Podcast27182_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Save user playlist preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    updateListAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does
                    // not know, so the STATUS extra has to be one of its constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows player broadcasts only while the player holds this list; every other broadcast is
     * dropped before its action is looked at.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
                    String playState = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The broadcast's seek position, in the units the seek bar uses, moves the
                        // bar and is formatted into the elapsed-time label.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatTime(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
                    // A player error replaces the track title line with the message, which is then
                    // kept for restoring.
                    String error = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                    if (error != null) {
                        showStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Polls the player once per run: a valid position moves the seek bar and the time label, and
     * -1 resets the label to 0:00. It schedules its next run one second later through the seek
     * bar, and only while the player is playing, so polling stops on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(FormatUtils.formatTime(position));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each run toggles the elapsed-time label between visible and invisible, so repeated runs make
     * it blink; nothing happens until the label has been looked up.
     */
    private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no swatch colour was found, so the previous toolbar colour is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Resolved from the theme on first onCreate; it is used for the display name in share
     * messages.
     */
    int themeColor = -1;

    /**
     * Builds the analytics event name from the activity type: "Podcast" becomes "podcast_event".
     */
    private static String buildEventName() {
        String eventType = "Podcast";
        String eventName = eventType.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Sets up the list, restores saved state, then gets the playlist in one of three ways: it
     * starts a manager load for an expandable list, builds the list directly from resources
     * otherwise, or, while the manager is already loading, waits for its broadcast. It also sets
     * the volume stream, loads the banner and reads the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast27182_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean showingTrackInfoRestored = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfoRestored = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A lookup that was in progress at save time also counts as the dialog showing, so the
            // playlist load below does not accept a cached list.
            if (pendingTrackItem != null) showingTrackInfoRestored = true;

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

            refreshSpinnerPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            playlistRefreshPending = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        refreshOnResume = false;

        // Only when the playlist manager is idle does this activity start a load or build its own
        // list; otherwise the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the
        // playlist.
        if (!Podcast27182_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27182_track_types, R.array.Podcast27182_track_files);
            if (playlistExpandable) {
                // refreshPlaylistPending keeps the refresh action in the menu until the manager's
                // broadcast arrives.
                playlistRefreshPending = true; // Playlist is waiting to be expanded (not yet valid)
                // The maximum age passed to the manager is 0 while the info dialog is showing or
                // being restored, and 86400000 ms (24 h × 3600 s × 1000 ms) otherwise.
                long maxAge = showingTrackInfo || showingTrackInfoRestored ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable list is built directly from the files, titles, descriptions and
                // types arrays, with repeat off and this activity's shuffle mode, and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast27182/podcast_playlist_692965_640283_27182";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast27182_track_files,
                        R.array.Podcast27182_track_titles, R.array.Podcast27182_track_descriptions,
                        R.array.Podcast27182_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.MANUAL;
                resourceBuilder.shuffleMode = getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27182_Episode";
                playlist = resourceBuilder.build();

                updateListAdapter();
            }
        } else {
            // A fresh start recomputes expandability; after recreation the restored flags are
            // kept. A spinner is shown if the manager is mid-expand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27182_track_types, R.array.Podcast27182_track_files);
                playlistRefreshPending = playlistExpandable; // Playlist is waiting to be expanded (not yet valid)
            }

            if (Podcast27182_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control music playback volume instead of ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, mainLayout);

        // The default display can be null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(pageResourceId);
    }

    /**
     * Builds each dialog the first time its id is shown. The loading dialog is removed after every
     * lookup, so each request gets a new one. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the lookup and clears pendingTrackItem, so a
                // late callback sees itself as cancelled; the dialog is removed only when a task
                // was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder2.setTitle(R.string.track_info_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not show the info dialog again.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it renders the trackInfo fields into
     * trackInfoView. For DIALOG_LOADING_TRACK_INFO it starts the lookup for pendingTrackItem; the
     * result comes back through showTrackInfo, which removes this dialog and shows the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title shows a placeholder instead of hiding the row, unlike the
                    // other fields.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field has a heading, a divider line and a text view; a non-empty
                // value shows all three, and an empty or null value sets all three to GONE so no
                // blank section is left. The same pattern repeats for album, year,
                // trackInfoShoutcast and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text has been laid out; scrolling earlier could be clamped to
                        // the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams query listener statistics, unless this uri is the last one whose
                // lookup came back empty; in that case the dialog is shown at once with the empty
                // result.
                if (item.type.isLiveStream()) {
                    // Live stream: query its listener stats unless this URL already failed.
                    if (isLastBadHtmlChanged(item.uri)) {
                        pendingTrackItem = item;
                        // isCanceled reports true once the pending item is cleared, replaced by
                        // another request, or the task reference is dropped; the identity check on
                        // item stops an old lookup from completing a newer request.
                        AudioListeners.Listener callbacks = new AudioListeners.Listener() {
                            public boolean isCanceled() {
                                return pendingTrackItem == null || item != pendingTrackItem || trackInfoTask == null;
                            }

                            public void onResult(LookupResult result) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // A null result is replaced by the shared empty LookupResult,
                                // which showTrackInfo recognises by reference.
                                showTrackInfo(item, result != null ? result : LookupResult.empty());
                            }
                        };
                        AudioListeners task = new AudioListeners(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Files and assets use the track info callback; onTrackInfo opens the dialog
                    // with the empty LookupResult, so its text comes from the AudioItem's title
                    // and description.
                    TrackInfoCallback callbacks = new TrackInfoCallback() {
                        public boolean isCanceled() {
                            return pendingTrackItem == null || item != pendingTrackItem || trackInfoTask == null;
                        }

                        public void onTrackInfo(TrackInfo result) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            showTrackInfo(item, LookupResult.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String pathName = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the uri. For
                            // example, folder "pods" and uri "ep1.mp3" give "pods/ep1.mp3", while
                            // a null or empty folder leaves "ep1.mp3".
                            String filePath = pathName != null && !"".equals(pathName) ? pathName + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, LookupResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Can be called from lookup callbacks, so the lookup state is cleared right away and all UI
     * work is posted to the main thread: it removes the loading dialog, fills the trackInfo
     * fields, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final LookupResult stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // Compared by reference with LookupResult.empty(). Any other non-null object
                    // is treated as real statistics.
                    if (stats != null && stats != LookupResult.empty()) {
                        // For a live stream with real statistics, the reported song title goes
                        // under the track title after a blank line, and the statistics text lists
                        // online or offline status, current and unique listeners, peak, maximum
                        // and bitrate on separate lines.
                        String eol = System.getProperty("line.separator");
                        String description = stats.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + description;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (stats.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + eol +

                                        getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides their rows, and
                    // the scroll resets to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that produced only the empty result is recorded, so the next
                    // request for the same uri skips the query.
                    if (stats == LookupResult.empty() && item.type.isLiveStream()
                            && isLastBadHtmlChanged(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * goto_current_track is visible only when the player holds this list and the list has a
     * current index, the same test onOptionsItemSelected applies before opening the episode
     * screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean onList = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible(onList && trackIndex != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share becomes an always-shown action when enabled and is removed
     * otherwise. Refresh is kept only while a playlist refresh is pending, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (playlistRefreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinnerPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles menu actions; anything not handled here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the list is rebuilt, so
                // updateListAdapter can scroll back to the same row.
                savePositionState();
                refreshPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The share text comes from the first source that yields one: the player's now-playing
            // text plus the current uri, skipped when the text equals the no_track string;
            // otherwise the local current item through getNowPlayingText; otherwise the theme's
            // display name.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, songName);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;

            // Opens the episode screen at the player's current track, with the same checks as
            // onPrepareOptionsMenu; a toast explains when there is none.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean onList = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (onList && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast27182_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast27182_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row position that populateContextMenu stored and the group id names the
     * action; every case reports handled, even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs two grants: on API 23 and later the system write-settings
                // permission first, then storage permission, and only then setAsRingtone. The same
                // steps apply to notification and alarm sounds.
                case CONTEXT_MENU_RING:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_NOTIFY:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);

                            if (item2 != null) {
                                String message = getNowPlayingText(item2);

                                // When getNowPlayingText had nothing to put in, its output equals
                                // listening_to with an empty argument, and the display name is
                                // used instead.
                                if (message.equals(getString(R.string.listening_to, ""))) {
                                    message = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Storing the item and calling showDialog starts the lookup, because
                // onPrepareDialog for the loading dialog reads pendingTrackItem.
                case CONTEXT_MENU_LOADING_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Only remote, non-live tracks are downloaded: directly through the bound cache
                // service, or, while it is not bound, through a DOWNLOAD intent that starts it.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_STREAM:
                    playTrack(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean onList = playlist.matches(audioService.getPlaylist());
                        // Pause and stop act only when the row is the player's current track on
                        // this list; otherwise a tap on another row would pause whatever is
                        // playing.
                        boolean onTrack = onList && playlist.isCurrentIndex(trackIndex);
                        if (onTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean onList = playlist.matches(audioService.getPlaylist());
                        boolean onTrack = onList && playlist.isCurrentIndex(trackIndex);

                        if (onTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                // Rewinding the current track seeks the player to 0 and clears its saved progress;
                // any other track only has its saved progress cleared, so its next play starts
                // from the beginning. The rows are redrawn when anything changed.
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean onList = playlist.matches(audioService.getPlaylist());
                        boolean onTrack = onList && playlist.isCurrentIndex(trackIndex);
                        boolean changed = false;

                        if (onTrack) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as Download, but with autoplay set, so AudioCacheServiceReceiver starts
                // playback when DOWNLOADED or ALREADY_IN_CACHE arrives for this uri.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_DELETE_DOWNLOADED:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item2.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", item2.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Maps a RingtoneManager type to its display string for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneTypeName;
    }


    /**
     * Checks the conditions in order: external storage mounted, valid index, not a live stream,
     * and, for the ringtone type only, a telephony radio. It then hands the item, the playlist
     * folder and the type to SetRingtoneService. A missing TelephonyManager counts as having
     * telephony.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        boolean hasTelephony = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_ITEM", trackItem);
                            serviceIntent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the player and the playlist, persists its name under REPEAT_MODE in a
     * private preferences file, and shows the message if one is given. One Toast is reused, so
     * rapid taps replace the text instead of queuing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev640283.app692965.SoundBoardActivity",
                        MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private Toast toast = null;


    /**
     * Starts playback of a position. The index is stored on the playlist first, the playlist is
     * handed to the player, and the cache's saved progress, when it is 0 or more, is sent as
     * SEEK_TO so playback resumes there. Nothing is sent when the adapter has no item for the
     * index or the player is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Save the selection index for restoring service state
            playlist.setCurrentIndex(index);
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", position);
                }
            }

            startService(intent);
            // Cleared so showStatusText looks the view up again next time.
            trackTitleView = null;

            // Binds with the same play intent when no connection exists yet; the connection
            // callback then takes over the playlist handling.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a newly loaded list to the player while keeping the player's place. If the player's
     * list differs from the activity's but matches the new one, the player's current track is
     * located in the new list: first by its index, then by item, then by uri. It is copied over
     * when valid. The player's state is copied too; a player list that matches neither returns
     * without handing anything over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null) {
                Playlist.prepare();
                if (!playerList.sameAs(playlist)) {
                    if (!playerList.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = playerList.getCurrentIndex();
                    // The player's index is trusted only if it points at the item the player is
                    // actually on; otherwise the item is searched for in the new list, and -1
                    // leaves the new list's index as it is.
                    if (trackIndex == -1 || !AudioItem.isSameItem(playerList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Preserve player state
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static final int INVALID_ITEM_INDEX = -1;

    /**
     * Request codes: REQUEST_WRITE_SETTINGS marks the system settings screen result, and the other
     * three select the sound type both in permission requests and in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * A grant request that is waiting for a user answer; -1 and INVALID_ITEM_INDEX mean none.
     * Every cancel path and every completed result resets both.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionItemType = INVALID_ITEM_INDEX;
    /**
     * Refreshed from the preferences in each onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    /**
     * Second step of setting a sound. The request is remembered, then storage permission is
     * checked. If it is missing, either a rationale dialog or the system request follows, and the
     * answer arrives in onRequestPermissionsResult. If it is granted, setAsRingtone runs at once.
     * itemType carries the row index from onContextItemSelected.
     */
    private void handleStoragePermission(final int requestCode, final int itemType) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemType = itemType;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The remembered request code is used, so the system result
                                // reaches the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast27182.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel the pending operation.
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItemType = INVALID_ITEM_INDEX;
                                break;
                            default:
                                // Cancel the pending operation.
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItemType = INVALID_ITEM_INDEX;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending operation.
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemType = INVALID_ITEM_INDEX;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
                // request permission
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // has permission
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(itemType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(itemType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(itemType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequestCode = -1;
            pendingPermissionItemType = INVALID_ITEM_INDEX;
        }
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed, the remembered
     * request continues with the storage step; otherwise it is dropped. Other request codes go
     * only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionItemType != INVALID_ITEM_INDEX) {
                    handleStoragePermission(pendingPermissionRequestCode, pendingPermissionItemType);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemType = INVALID_ITEM_INDEX;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs setAsRingtone for a granted request, using the row index remembered before asking; a
     * denial does nothing. In every case the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItemType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItemType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItemType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionItemType = INVALID_ITEM_INDEX;
    }

    /**
     * True only when the player holds a list equivalent to this one; the receivers and the
     * transport buttons use it to decide whether player events and commands concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * False for a null uri; otherwise true unless the uri is the last live stream whose lookup
     * came back empty.
     */
    private boolean isLastBadHtmlChanged(String fileName) {
        return fileName != null && !fileName.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the service's file
     * path for it exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Below API 23 the permission is granted at install time, so only newer systems are asked
     * through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * First step of setting a sound on API 23 and later. The request is remembered, and OK opens
     * the system write-settings screen for this package; its result comes back through
     * onActivityResult. Cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemType) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemType = itemType;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640283.app692965"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel the pending operation.
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemType = INVALID_ITEM_INDEX;
                        break;
                    default:
                        // Cancel the pending operation.
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemType = INVALID_ITEM_INDEX;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel the pending operation.
                pendingPermissionRequestCode = -1;
                pendingPermissionItemType = INVALID_ITEM_INDEX;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its button argument; a
     * dismissal without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(msg).
                setPositiveButton(android.R.string.ok, positiveListener).
                setNegativeButton(android.R.string.cancel, positiveListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists the request is
     * only recorded, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always drops any recorded request, so a later
     * menu rebuild does not restart it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerPending = false;
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the maximum age it may
     * have; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.action.LOAD",
                null, this, Podcast27182_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", "Podcast27182_playlist.json");
        loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
     * passing the cache index only while the cache service is connected. The list is then scrolled
     * to the saved row. When a resume-time start was requested, track 0 plays if the player is
     * stopped, or paused on another list.
     */
    private void updateListAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PodcastListAdapter(Podcast27182.this, Podcast27182.this, Podcast27182.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast27182);
                recyclerView.setAdapter(adapter);
            } else {
                PodcastListAdapter audioMainAdapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (audioMainAdapter != null) {
                    audioMainAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        audioMainAdapter.setCacheIndex(audioCacheService);
                    }
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The row index written by savePositionState; 0 when nothing has been saved yet.
                int topPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topPosition);
                }
            }

            if (refreshOnResume && playlist != null && audioService != null) {
                boolean onList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !onList)) {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Rebuilds the playlist by expansion. A list with only the path, kind and modes is given to
     * the manager, and an EXPAND request carries the resource array ids, the file name and the
     * save-after-expanding flag. The spinner then runs until PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, hides it.
     */
    private void refreshPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast27182_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String filename = "Podcast27182_playlist.json";

        builder.path = "Podcast27182/podcast_playlist_692965_640283_27182";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27182_Episode";
        Podcast27182_PlaylistManager.setPlaylist(builder.build());

        loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27182_track_files);
        loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27182_track_titles);
        loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27182_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27182_track_types);
        loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshProgress();
    }

    /**
     * Shuffle mode used when building or reloading playlists; the local starts as SEQUENTIAL,
     * which is the value returned.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        Playlist.ShuffleMode initialShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (initialShuffleMode == null) {
            if (playlist != null) {
                initialShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                initialShuffleMode = audioService.getShuffleMode();
            } else {
                initialShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return initialShuffleMode;
    }



    /**
     * Records the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state and current index. updateListAdapter reads the row back to restore the
     * scroll.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE request, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.action.SAVE",
                null, this, Podcast27182_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", "Podcast27182_playlist.json");
        Podcast27182_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds at most once until onStop resets the flags; the START action carries player type 2,
     * the same type used in every playlist hand-off to the player.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.START",
                    null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the dialog and refresh state under the keys read in onCreate. The scroll offset is
     * read from the live info view only while the dialog is showing; otherwise the earlier value
     * is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinnerPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, playlistRefreshPending);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, coming back to the screen checks the manager: an expanded but
     * unsaved list is expanded again, and a saved one is reloaded with a 24-hour maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast27182_PlaylistManager.getStatus(Podcast27182.this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so the next adapter
     * update returns to the same row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePositionState();

        retainingInstance = false;
    }

    /**
     * Binds both services and registers the four receivers. Each step checks its own flag or field
     * first, so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read on every start, so a change made in the preferences screen
        // applies when returning.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null,
                    this,
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
            statusFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
            statusFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
            statusFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
            statusFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
            statusFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, statusFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter playbackChangeFilter = new IntentFilter("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
            playbackChangeFilter.addAction("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackChangeFilter.addAction("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED");
            playbackChangeFilter.addAction("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED");
            playbackChangeFilter.addAction("com.mivorio.dev640283.app692965.broadcast.ERROR");
            playbackChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, playbackChangeFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioServiceFilter.addAction("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioServiceFilter.addAction("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioServiceFilter.addAction("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioServiceFilter.addAction("com.mivorio.dev640283.app692965.Podcast27182.PlaylistManager.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, audioServiceFilter);
            }
        }
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the sync task, unbinds both services, unregisters the receivers, and clears cached
     * view references and the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast27182_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter's cache index is cleared before the cache service is unbound, so rows do not
        // query a service that is going away.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheIndex((CacheIndex) null);
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Stops any running lookup and drops the service reference, so a callback that arrives late
     * finds no pending item.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    // For the track-info helper classes TrackInfoReceiver and ShowTrackInfoTask.
    void showPlayOptions() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the saved scroll offset so the next info dialog opens at the top.
     */
    void fillTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void windDown() {
    }
}
