/*
 * Shows one podcast's playlist in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * broadcast receivers, and onStop saves state, unbinds the services and unregisters the receivers.
 * The playlist is either built straight from resource arrays or loaded, expanded and saved by
 * Podcast27181_PlaylistManager, which hands lists over through its static setPlaylist/getCurrent
 * and reports back by broadcasts to PlaylistManagerReceiver. Context-menu groups map list rows to
 * play, pause, stop, rewind, download, delete, share and set-as-sound actions, and set-as-sound
 * runs a write-settings then storage permission chain. A track-info dialog is filled by background
 * lookups chosen by the item's kind.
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
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu listener, which is why updateAdapter passes this three times when it builds the
 * PodcastListAdapter.
 */
public class Podcast27181 extends MivorioActivity
    implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{
    /**
     * -1 marks "not yet read": onCreate fetches the theme colour only while the field still holds
     * -1, and the value is later used to look up the app display name for share text.
     */
    int themeColor = -1;

    // Request types (for runtime permissions)
    private static final int REQUEST_TYPE_RINGTONE = 1;
    /**
     * The request types are also the request codes given to ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult can switch on them directly. A new sound type needs a case there,
     * in requestStoragePermission, in onContextItemSelected and in getSoundTypeName.
     */
    private static final int REQUEST_TYPE_NOTIFICATION = 2;
    private static final int REQUEST_TYPE_ALARM = 3;
    /**
     * Together with pendingItemId, this holds the sound type and list position while a permission
     * dialog or the system write-settings screen is open, because those answers come back in
     * separate callbacks. -1 means nothing is pending, and each dialog button, cancel and result
     * handler resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids are passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them, and any other id goes to the superclass.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // File-scope controls
    private TextView trackTitleText;
    /**
     * Found lazily by setCurrentTimeText on first use; the blinker task toggles the visibility of
     * the same view.
     */
    private TextView currentTimeText;
    private SeekBar seekBar;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu when the refresh action is kept, otherwise null.
     * startRefreshProgress and stopRefreshProgress act on it only when it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu starts the progress once refreshItem is found. It is saved and restored
     * with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps or removes the
     * refresh item.
     */
    private boolean needRefreshAction;

    // Service and playlist connections
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService audioCache;
    /**
     * cacheBound is set once the connection is live, and cacheBindRequested as soon as bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in flight is also released.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheIndex cacheIndex;

    // UI state
    private String statusText;
    private int toolbarColor;

    // Dialogs and handlers
    private View infoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog applies it after layout; a fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog shows. For artist, album, year, shoutcast and
     * description, a null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null only between choosing the info action and
     * the lookup result. onSaveInstanceState stores it as a parcelable so a recreated activity
     * knows a lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    Cancellable infoTask;
    /**
     * Uri of the last live stream whose lookup gave no result. isNewHtml compares against it so
     * that the same stream is not looked up again. It is volatile because the lookup callback
     * writes it while the UI reads it.
     */
    volatile String lastHtml;

    // Playback mode (e.g. stream vs download)
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * One Toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queueing a new toast per tap.
     */
    private Toast toast = null;

    // Flags and state
    private int playbackPosition = -536870913;
    private int playbackDuration = -536870913;
    private boolean audioConnected = false;
    private boolean audioConnectRequested = false;
    /**
     * Together with notificationAllowed and alarmAllowed, this gates context groups 1, 2 and 3 in
     * onContextItemSelected. While a flag is false, its group is consumed without any action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * True while the track-info dialog is open. It is cleared by the dialog's OK button or by
     * cancelling, and is saved and restored so a rotation shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Whether the resource arrays describe tracks that need expanding. If so, the list is loaded,
     * expanded and saved through the playlist manager service; if not, onCreate builds it
     * directly. onStop and onRestart only touch the manager when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the audio service are ready, from
     * updateAdapter or from onServiceConnected, and the flag is then cleared. onCreate sets it to
     * false.
     */
    private boolean pendingInitialTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingInstance;

    // ***********************[ Animate text with incoming progress updates ]***********************

    private boolean blinkOn = false;

    /**
     * Created with the no-argument constructor, so it posts to the thread that built the activity;
     * showTrackInfo and the asset lookup error path use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Each run shows or hides the elapsed-time text according to blinkOn and then inverts blinkOn;
     * nothing happens while the view is null.
     */
    private PeriodicTask blinker = new PeriodicTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the text shows "0:00"
                    // instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast27181.this.progressUpdater, 1000L);
                    }
                }
                else {
                    isPlayerControlsEnabled();
                }
            }
        }
    };

    private int rotation = -1;

    private static boolean downloadEnabled = false;

    // ********************[ Handle clicks ]********************

    @Override
    public void onClick(View v)
    {
        // A null view is ignored; otherwise the view id picks the player action.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent so that
                    // TRACK_INDEX refers to this list. The index is the playlist's current one, or
                    // 0 when there is no playlist. playerType is set to 2, the same value sent as
                    // the PLAYER_TYPE extra.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // Actions go to the service through startService with the service's own action
                    // string and class, so the service receives them as start commands.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra(
                            "com.mivorio.dev640283.app692965.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn to show
                // the new current item. With no playlist, a toast reports it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        // recycler is set in onCreate, so this relies on onCreate having run.
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as prev: the service advances when it plays this list; otherwise the
                // local list advances with AdvanceMode.MANUAL and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to
                // OFF. setRepeatMode stores the new mode in preferences, which getRepeatMode reads
                // on the next press. For example, three presses starting from OFF come back to
                // OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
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

    // ********************[ Handle item clicks ]********************

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as the -1 a RecyclerView reports for a row with no position,
        // is ignored.
        if (position >= 0) {
            // The intent carries only the row index, so the playlist itself is handed over through
            // the manager's static setPlaylist before launch. FLAG_ACTIVITY_CLEAR_TOP brings an
            // existing episode activity in the task to the front instead of stacking another one.
            Intent viewItemIntent = new Intent(this, Podcast27181_Episode.class);
            viewItemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            viewItemIntent.putExtra("TRACK_INDEX", position);
            Podcast27181_PlaylistManager.setPlaylist(playlist);
            // The launch goes through AdHelper, which receives the intent wrapped in an
            // AdLaunchAction rather than this class calling startActivity itself.
            AdHelper.launch(this, new AdLaunchAction(this, viewItemIntent));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked because exactly one permission is requested per
        // code. A grant applies the sound to the row saved in pendingItemId, and unknown codes go
        // to the superclass.
        switch (requestCode) {
            case REQUEST_TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_TYPE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whether the permission was granted or denied, so a later
        // request starts fresh.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen. If writing is now allowed and a request is still pending, the
        // chain continues with the storage permission; otherwise the pending request is dropped.
        // Every result is still passed to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemId);
                }
            }
            else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ********************[ Context menu stuff ]********************

    // Context menu groups
    private boolean shareContextEnabled = true;

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // With no playlist or an invalid position, the menu is left empty with no header.
        // Otherwise the item title, or a generic title when the item is null, becomes the header.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, only the share entry can be added.
            if (audioCache != null) {
                // This branch covers remote items that are neither local nor cached, offering
                // download, cancel and stream choices plus pause, stop and rewind for the current
                // track. The else branch covers local or cached items.
                if ((item != null)
                        && item.isRemote() && !item.isLocal() && !audioCache.isCached(item.uri)) {
                    if (downloadEnabled) {
                        boolean isDownloadable;

                        String uri = item.uri;
                        CacheItem.CacheStatus status;
                        // An item counts as downloadable unless its cache status is QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. For example, STOPPED or STREAMING
                        // qualifies, and QUEUED does not.
                        if ((audioCache != null)
                                && (status = audioCache.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                        && status != CacheItem.CacheStatus.DOWNLOADING
                                        && status != CacheItem.CacheStatus.DOWNLOADED
                                        && status != CacheItem.CacheStatus.PLAYING) {
                            isDownloadable = true;
                        }
                        else {
                            isDownloadable = false;
                        }

                        if (isDownloadable) {
                            // Download-and-play (group 11) is left out while the item is
                            // streaming, but plain download (group 12) is still offered.
                            if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    // Cancel download (group 13) appears only while the cache reports DOWNLOADING.
                    boolean menuGroup13 =
                            (audioCache != null)
                            && (audioCache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (menuGroup13) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String uri2 = item.uri;
                    CacheItem.CacheStatus status;
                    // Stream (group 14) appears unless the status is STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean menuGroup14 =
                            (audioCache != null)
                            && (status = audioCache.getStatus(uri2)) != CacheItem.CacheStatus.STREAMING
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                    if (menuGroup14) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service's playlist matches this one
                    // and the row is its current index. Because audioService is checked first
                    // here, the audioService calls below that depend on isCurrentTrack cannot hit
                    // a null service.
                    boolean isCurrentTrack = ((audioService != null)
                            && playlist.matches(audioService.getPlaylist()))
                                    && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop (group 17) needs the current track to be playing or paused. Rewind
                    // (group 18) is then offered only if playback has moved past position 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null)
                                && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // For a row that is not the current track, rewind is offered when the
                        // cache holds a saved offset above 0; playTrack sends that offset as
                        // SEEK_TO, so rewinding resets where the track would resume.
                        if (audioCache.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isCurrentTrack = ((audioService != null)
                            && playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    // This branch reads the state stored on the playlist, which applyPlaylist
                    // copies from the service, rather than asking the service.
                    AudioService.PlaybackState trialPlayerState = playlist.state;
                    // Play (group 15) is offered unless this is the current track and it is
                    // Playing. For example, a paused current track gets play and stop but no
                    // pause, because pause needs Playing or Preparing and stop needs any state
                    // other than Stopped.
                    if (!isCurrentTrack || (trialPlayerState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if ((trialPlayerState == AudioService.PlaybackState.Playing)
                                || (trialPlayerState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (trialPlayerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null)
                                && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCache.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete (group 19) only applies to items the cache holds.
                    if ((item != null) && audioCache.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share (group 4) is added for any valid row, whether or not a cache service is bound.
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the list position, as set in
     * populateContextMenu, so the two must change together. An item id of -1 and any unknown group
     * go to the superclass. Known groups return true even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    // Groups 1 to 3 start the set-as-sound chain: if writing system settings is
                    // allowed, or the platform is older than API 23, the storage permission is
                    // checked next; otherwise the user is sent to the write-settings screen first.
                    // Both paths record the request in pendingRequestType and pendingItemId.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_TYPE_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_TYPE_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_TYPE_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_TYPE_ALARM, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_TYPE_ALARM, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareContextEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text comes from getListeningText. When the item gives
                                // no details, that text equals listening_to filled with "", and it
                                // is replaced with listening_to filled with the app's display
                                // name.
                                String track = this.getListeningText(audioItem);
                                if (track.equals(getString(R.string.listening_to, ""))) {
                                    // Use app name as title
                                    track = getString(R.string.listening_to,
                                                      ThemeHelper.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, track);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog for
                            // the progress dialog reads trackInfoItem to decide which lookup to
                            // start.
                            this.trackInfoItem = audioItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        // Download-and-play applies only to remote items that are not live
                        // streams. The bound cache gets the request directly; without it, a
                        // DOWNLOAD intent with AUTOPLAY true starts the cache service, and
                        // AudioCacheServiceReceiver starts playback when a DOWNLOADED or
                        // ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(item2.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Same checks as group 11, but the download is requested without autoplay,
                        // in both the direct call and the fallback intent.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel needs the bound cache; there is no intent fallback here, so with no
                    // bound cache the selection does nothing.
                    if (playlist != null && audioCache != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCache.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Stream (14) and play (15) both go through playTrack, which also resumes from
                    // any offset saved in the cache.
                    this.playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the row is the service's current track; a stale
                    // menu for another row does nothing. Auto-start is switched on before the
                    // action is sent.
                    boolean currentTrack = ((this.audioService != null)
                            && (this.playlist != null)
                            && this.playlist.matches(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId));
                    if (currentTrack) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoStart(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    boolean currentTrack = ((this.audioService != null)
                            && (this.playlist != null)
                            && this.playlist.matches(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId));
                    if (currentTrack) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoStart(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // On the current track, rewind seeks the service to 0 and clears the stored
                    // cache offset. On any other row, only the stored offset is cleared, which
                    // needs a bound cache. The rows are redrawn only when something was reset.
                    if ((this.audioService != null)
                            && (this.playlist != null)) {
                        boolean rewound;
                        boolean currentTrack = this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId);
                        if (currentTrack) {
                            this.audioService.playerType = 2;
                            this.audioService.setAutoStart(true);
                            this.audioService.seekTo(0);
                            if (audioCache != null) {
                                this.audioCache.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCache != null) {
                            this.audioCache.setProgress(this.playlist.getUri(itemId), 0);
                            rewound = true;
                        }
                        else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete uses the bound cache when present and otherwise starts the cache
                    // service with a DELETE intent carrying the uri.
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(itemId);
                        if (item3 != null) {
                            if (audioCache != null) {
                                audioCache.delete(item3.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", item3.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Activity title for Google Analytics
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast27181_activity_title);
    }

    // Activity type for Google Analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a resource array, so navigation targets can change without
        // code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The check is delegated to a single static ParentChecker shared by every instance of this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds "title (artist, album, date) uri", leaving out the parts that are missing, and wraps
     * it in listening_to. For example, title "Ep 1", artist "A", no album and a date give "Ep 1
     * (A, <short date>) <uri>". With no title the uri alone is used, and with no uri either, or a
     * null item, an empty string is wrapped.
     */
    private String getListeningText(AudioItem item)
    {
        String track;
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);
                if (haveArtist || haveAlbum || haveDate) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveDate) {
                            // The publication date string is parsed by DateParser and formatted as
                            // an abbreviated date in the device locale.
                            details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveAlbum) {
                        details += album;
                        if (haveDate) {
                            details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveDate) {
                        details += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a single space always separates it from
                // the uri.
                track = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    track = item.uri;
                }
                else {
                    track = "";
                }
            }
        }
        else {
            track = "";
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * The pending fields are written first so the asynchronous permission result can find the row
     * again. If the permission is already granted, the sound is applied at once and the pending
     * state is cleared. Otherwise a rationale dialog is shown when the platform asks for one, and
     * if not, the request is made directly.
     */
    private void requestStoragePermission(int requestType, int rowViewId)
    {
        pendingRequestType = requestType;
        pendingItemId = rowViewId;
        // Check for permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending field is read here, not the parameter,
                                        // because this listener runs later, after the user taps
                                        // OK; both hold the same value unless another request
                                        // replaced it in between.
                                        ActivityCompat.requestPermissions(Podcast27181.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestType);
            }
        }
        else {
            // Required permission has already been granted
            switch (requestType) {
                case REQUEST_TYPE_RINGTONE: {
                    setAsSound(rowViewId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_TYPE_NOTIFICATION: {
                    setAsSound(rowViewId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_TYPE_ALARM: {
                    setAsSound(rowViewId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Explains the need first and, on OK, opens the system write-settings screen for this app with
     * request code 50, which onActivityResult picks up. The negative button or a cancel drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int rowViewId)
    {
        pendingRequestType = requestType;
        pendingItemId = rowViewId;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri names this app, so the settings screen opens on
                                // its own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev640283.app692965"));
                                Podcast27181.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which value. Back or an
        // outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings()
    {
        // Before API 23, writing system settings is granted at install time, so the check counts
        // as passed there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Applies several checks before handing the item, its playlist folder and the sound type to
     * SetRingtoneService: external storage must be mounted, a playlist must exist, the index must
     * be valid, and the item must not be a live stream. Each failure shows its own toast.
     */
    private void setAsSound(int position, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A device reporting PHONE_TYPE_NONE cannot take a ringtone but can still
                        // take a notification or alarm sound. A null TelephonyManager counts as
                        // having a phone.
                        boolean noPhone = telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        // Asks the playlist manager to load the saved JSON file, allowing a saved copy up to
        // maxAgeMilliseconds old. The answer comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED triggers refreshPlaylist.
        Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.action.LOAD", null,
                this, Podcast27181_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME",
                "Podcast27181_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast27181_PlaylistManager.class);
        // An empty playlist with path, kind, modes and item class is handed to the manager through
        // the static setPlaylist before the EXPAND intent is sent. The intent adds the resource
        // arrays for files, titles, descriptions and types, and asks for the result to be saved to
        // the same JSON file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast27181/podcast_playlist_692965_640283_27181";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27181_Episode";
        Podcast27181_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast27181_track_files);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast27181_track_titles);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast27181_track_descriptions);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast27181_track_types);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", "Podcast27181_playlist.json");
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefreshProgress();
    }

    private void savePlaylist()
    {
        // The list is handed over through the static setPlaylist before the SAVE intent, because
        // the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.action.SAVE", null,
                this, Podcast27181_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", "Podcast27181_playlist.json");
        Podcast27181_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void applyPlaylist(Playlist newPlaylist)
    {
        // Hands a newly loaded list to the service while keeping its position. If the service
        // holds a different instance that matches the new list, the current track carries over.
        // For example, the service's index 3 is kept when its item 3 is the one playing; otherwise
        // the playing item is searched for in the new list, first by item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playlist that neither is nor matches the new list belongs to
                        // other playback, so the new list is not handed over in that case.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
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
                    // When neither search finds the playing item, the index is -1 and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the list, and populateContextMenu
                // later reads it from playlist.state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean isPlayerControlsEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return false;
    }

    private static boolean isCacheEnabled()
    {
        return true;
    }

    private static boolean isAutoPlayOnLoadEnabled()
    {
        return false;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The repeat mode is stored under REPEAT_MODE in a private preference file whose name must
        // match the one setRepeatMode writes. A missing or unknown stored name gives OFF.
        SharedPreferences state = this.getSharedPreferences(
                "com.mivorio.dev640283.app692965.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = (state != null) ? state.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            try {
                return Playlist.RepeatMode.valueOf(name);
            }
            catch (IllegalArgumentException e) {
                // Unknown stored value; fall back to off.
            }
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Supplies the shuffle mode for lists built in onCreate and refreshPlaylist and for lists
     * delivered to PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Handle playlist load/save requests from service
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts; SAVED gets
            // no action.
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the audio service is currently using this playlist
                boolean playListIsPlaying = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                            && !audioService.getPlaylist().matches(playlist)));
                // The stored repeat and shuffle preferences override whatever modes the loaded
                // file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast27181_PlaylistManager.getCurrent();
                if (loadedPlaylist != null) {
                    Podcast27181.this.playlist = loadedPlaylist;
                    Podcast27181.this.playlist.repeatMode = repeatMode;
                    Podcast27181.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Podcast27181.this.playlist);
                    // The adapter is updated, and the list is saved back so the file holds the
                    // modes just applied. If the service was playing the old list, it gets the new
                    // instance.
                    updateAdapter();
                    savePlaylist();
                    if (playListIsPlaying) {
                        Podcast27181.this.audioService.setPlaylist(Podcast27181.this.playlist);
                        Podcast27181.this.audioService.playerType = 2;
                    }
                    isAutoPlayOnLoadEnabled();
                    isPlayerControlsEnabled();
                    isCacheEnabled();
                    // Invalidating the menu makes onPrepareOptionsMenu recheck whether "go to
                    // current track" should be visible.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy exists, so the list is built again from the resource
                // arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as the LOADED case, but the expanded list is not saved here,
                // because the EXPAND request already asked the manager to save after expanding.
                boolean playListIsPlaying = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                            && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast27181_PlaylistManager.getCurrent();
                if (loadedPlaylist != null) {
                    Podcast27181.this.playlist = loadedPlaylist;
                    Podcast27181.this.playlist.repeatMode = repeatMode;
                    Podcast27181.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Podcast27181.this.playlist);
                    updateAdapter();
                    if (playListIsPlaying) {
                        Podcast27181.this.audioService.setPlaylist(Podcast27181.this.playlist);
                        Podcast27181.this.audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The refresh progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            }
            else if (!"com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress; other error statuses and a
                // missing STATUS extra leave the UI unchanged.
                String playlistStatusString =
                        intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean shareOptionEnabled = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is forced to always show as an action with its own icon. When sharing is
        // off, the item is removed.
        if (shareOptionEnabled) {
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

        // The refresh item is kept only for expandable lists. If progress was requested before the
        // menu existed, it is started now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Go to current track" is visible only when the service plays this list and the list has
        // a current index; the receivers and the service connection call
        // supportInvalidateOptionsMenu to re-run this check.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(currentPlaylist && trackIndex != -1);
            }
            else {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    void showTrackInfo(final AudioItem audioItem, final LookupResult result)
    {
        // The pending-lookup state is cleared at once; the dialog work is posted to the handler so
        // it runs on the handler's thread even when a lookup callback calls this. That work
        // removes the progress dialog, fills the fields, resets the scroll and opens the info
        // dialog.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, LookupResult result)
    {
        // A null result or the shared empty result leaves just the item title and an empty
        // shoutcast block, which hides that section.
        if (result != null && result != LookupResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // The current song title goes under the item title after a blank line. For
                // example, "Radio" and "Song" give "Radio", an empty line, then "Song".
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // The stream block has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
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
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on this path, so onPrepareDialog hides those sections
        // for live-stream results.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isNewHtml(String uri)
    {
        // A null uri gives false. For example, with lastHtml set to "u1", "u1" gives false and
        // "u2" gives true.
        return ((uri != null) && !uri.equals(lastHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The layout is inflated on each creation, and infoView keeps it for
                // onPrepareDialog and onSaveInstanceState. Both OK and cancel clear
                // showingTrackInfo so the dialog is not restored after a rotation.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog builds it again. Nothing happens if no lookup is
                // running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog, so the views are refilled from the current
        // fields each time the dialog appears.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Each section from here on follows the same pattern: an empty or null value sets
                // the heading, divider line and text to GONE, and otherwise all three become
                // visible with the text filled in. The album, year, shoutcast and description
                // sections repeat it below.
                View artistHeading =
                        infoView.findViewById(R.id.artist_heading);
                View artistLine =
                        infoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView)infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading =
                        infoView.findViewById(R.id.album_heading);
                View albumLine =
                        infoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView)infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading =
                        infoView.findViewById(R.id.year_heading);
                View yearLine =
                        infoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView)infoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading =
                        infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading =
                        infoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        infoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView)infoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable so that it
                            // runs after the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup is chosen by item kind. A live stream is looked up remotely unless its
            // last lookup came back empty, in which case the empty result is shown at once. An
            // asset is read through AssetInfoTask, and any other item goes to RemoteInfoTask with
            // its uri.
            final AudioItem trackItem = this.trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        this.trackInfoItem = trackItem;
                        AudioListeners.Listener infoTaskListener = new AudioListeners.Listener() {
                            @Override
                            public final void onResult(LookupResult result) {
                                // An empty result records the stream uri in lastHtml, so the next
                                // request for that stream skips the network lookup.
                                if (result == null || result == LookupResult.empty()) {
                                    lastHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, result);
                            }
                        };
                        AudioListeners remoteInfoTask = new AudioListeners(infoTaskListener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, LookupResult.empty());
                    }
                }
                else {
                    this.trackInfoItem = trackItem;
                    TrackInfoCallback infoTaskListener = new TrackInfoCallback() {

                        // An empty or null title falls back to the item title. The shoutcast block
                        // is cleared and the description comes from the item, so only the tag
                        // fields come from the lookup.
                        public final void onTrackInfo(String title, String artist, String album, String year) {
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            onTrackInfo(info.title, info.artist, info.album, info.year);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskListener);
                        this.infoTask = assetInfoTask;
                        try {
                            String fileName = trackItem.uri;
                            String playlistFolder = (this.playlist != null) ? this.playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when there is
                            // one. For example, folder "audio" and uri "ep1.mp3" give
                            // "audio/ep1.mp3", and a null or empty folder gives "ep1.mp3".
                            String path = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + fileName
                                    : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackItem, LookupResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask uriInfoTask = new RemoteInfoTask(infoTaskListener);
                        this.infoTask = uriInfoTask;
                        uriInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, for example after a restore that had nothing to fetch, the
                // progress dialog is simply removed.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share: {
                String titleText = "";
                // The share text prefers the service's now-playing text, unless it is empty or the
                // "no track" string, followed by the current uri. Without a track in the service,
                // the playlist's current item text is used. If both give nothing, the app display
                // name fills listening_to.
                if ((audioService != null) && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if ((status != null) && (status.length() > 0)
                            && !status.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    titleText = getListeningText(playlist.getCurrentItem());
                }
                if (titleText.length() == 0) {
                    // Use app name as title
                    titleText = getString(R.string.listening_to,
                                          ThemeHelper.getDisplayName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The list position is saved before the list is rebuilt from resources, so
            // updateAdapter can scroll back to it afterwards.
            case R.id.refresh:
                savePreferences();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            // The repeat items change the mode only when a playlist exists. Otherwise they report
            // not handled, so the superclass gets a chance at them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track:
                // Unlike a row tap, this opens the episode screen directly with startActivity,
                // passing the current index and handing over the playlist statically.
                if ((this.playlist != null) && (audioService != null)) {
                    boolean currentTrack = this.playlist.matches(audioService.getPlaylist());
                    int trackIndex = this.playlist.getCurrentIndex();
                    if (currentTrack && trackIndex != -1) {
                        Intent viewItemIntent = new Intent(this, Podcast27181_Episode.class);
                        viewItemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        viewItemIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast27181_PlaylistManager.setPlaylist(playlist);
                        startActivity(viewItemIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Anything not handled above goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode is applied to the service, the local list and the shared preference; commit
        // writes the preference synchronously, so getRepeatMode sees the new value straight away.
        // A null or empty message, as the options menu passes, shows no toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences state = this.getSharedPreferences(
                "com.mivorio.dev640283.app692965.SoundBoardActivity", Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists check the manager's stored status on restart: EXPANDED leads to a
        // new expansion, and SAVED leads to a reload allowing a copy up to a day old.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistNeedsUpdate = Podcast27181_PlaylistManager.readStatus(this);
            if (playlistNeedsUpdate == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistNeedsUpdate == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Teardown mirrors onStart. The list is saved, the cache refresh is cancelled, the audio
        // service is unbound, the adapter drops the cache index before the cache service is
        // unbound, and each receiver is unregistered and nulled so onStart registers it again.
        super.onStop();

        // The list is saved before the screen stops, unless the manager is saving or expanding it.
        if (this.playlistExpandable && !Podcast27181_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // The service is unbound even when only the request was made, because bindService was
        // already called in that case.
        if (audioConnected || audioConnectRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioConnectRequested = false;
        }

        // The cast assumes the adapter is the PodcastListAdapter set in updateAdapter.
        PodcastListAdapter adapter = (PodcastListAdapter) recycler.getAdapter();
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

        // Dropping the view references makes setStatusText look the views up again next time.
        trackTitleText = null;
        seekBar = null;

        stopRefreshProgress();
    }

    private void startRefreshProgress()
    {
        // If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts
        // the progress later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running lookup is cancelled, and the item and service references are dropped along
        // with it.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is stored only while a lookup is pending; onCreate treats its presence as
        // "getting track info". The keys here must match the ones onCreate reads.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View trackInfoView =
                    infoView.findViewById(R.id.scrollview);
            if (trackInfoView != null) {
                trackInfoScrollY = trackInfoView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        // Saves the list position and player state each time the screen leaves the foreground.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void updateAdapter()
    {
        if (recycler != null) {
            // The adapter is created on the first call. Later calls swap in the new playlist and,
            // when bound, the cache service.
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PodcastListAdapter(this, this, this,
                        playlist, audioCache, R.layout.podcast_list_row_podcast27181));
            }
            else {
                PodcastListAdapter adapter = (PodcastListAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCache != null) {
                        adapter.setCacheIndex(audioCache);
                    }
                }
            }
            // Scrolls back to the first fully visible row that savePreferences stored under
            // listIndex, or row 0 when nothing is stored.
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                int listIndex = state.getInt(LISTVIEW_POSITION_ROOT, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending first track plays only when the service is stopped, or is paused on
            // another list, so playback in progress is left alone.
            if (pendingInitialTrack && (playlist != null) && (audioService != null)) {
                boolean currentTrack = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentTrack)) {
                    playTrack(0);
                }
                pendingInitialTrack = false;
            }
        }
    }

    // Preference roots
    private static final String LISTVIEW_POSITION_ROOT = "listIndex";

    // Startup
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Podcast27181_activity_title);

        // The list view and its layout manager are set up before any playlist arrives, because
        // updateAdapter and savePreferences use both.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean gettingTrackInfo;

        if (savedState != null) {
            // Restores the track-info and refresh state saved by onSaveInstanceState.
            boolean wasShowingTrackInfo = showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A lookup is treated as pending when one was running or when the info dialog was
            // showing.
            gettingTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        pendingInitialTrack = false;
        // When the manager is not busy, an expandable list is loaded, allowing a saved copy up to
        // a day old, or with 0 while track info is shown or being fetched. Otherwise the list is
        // built straight from the resource arrays and shown.
        if (!Podcast27181_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast27181_track_types,
                            R.array.Podcast27181_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast27181/podcast_playlist_692965_640283_27181";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                        R.array.Podcast27181_track_files, R.array.Podcast27181_track_titles,
                        R.array.Podcast27181_track_descriptions, R.array.Podcast27181_track_types);
                tracksBuilder.kind = Playlist.PlaylistKind.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27181_Episode";
                this.playlist = tracksBuilder.build();
                updateAdapter();
            }
        }
        else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start,
            // since a restored state already carries it; if the manager is expanding, the progress
            // is started.
            if (savedState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast27181_track_types,
                                R.array.Podcast27181_track_files);
            }
            if (Podcast27181_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys on this screen control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    private void savePreferences()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(LISTVIEW_POSITION_ROOT, listIndex);
                    // The playback state name and the current index are stored with the list
                    // position under their own keys.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private static String getEventName()
    {
        return ("Podcast").toLowerCase() + "_event";
    }

    private void bindAudioService()
    {
        // audioConnectRequested is set before bindService, so repeated calls during a slow connect
        // do not bind twice. BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioConnected && !audioConnectRequested) {
            this.audioConnectRequested = true;
            Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStart()
    {
        // The play mode is refreshed and both services are bound. Each receiver is registered only
        // when its field is null, matching onStop, which unregisters and nulls it.
        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        // The cache service is guarded the same way by cacheBound and cacheBindRequested.
        if (!cacheBound && !cacheBindRequested) {
            this.cacheBindRequested = true;
            // No explicit start - let bindService do it for us
            this.bindService(new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // Cache broadcasts handled by AudioCacheServiceReceiver.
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
            // Playback broadcasts handled by AudioServiceReceiver.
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
            // Ringtone service broadcasts handled by SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager broadcasts handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640283.app692965.Podcast27181.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640283.app692965.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handle cache events
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
            String action = intent.getAction();
            // A status change only redraws the rows, and the adapter reads the new states from the
            // cache.
            if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download starts playback only when the broadcast
                // asks for autoplay and the uri is in this list. For example, a uri at row 4 is
                // sent as TRACK_INDEX 4, after the list has been handed to the service. The
                // service is then bound if it is not already.
                String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    int trackIndex = (playlist != null) ? playlist.indexOf(uri) : -1;
                    if (trackIndex != -1
                            && intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoStart(isCacheEnabled());
                        }

                        Intent startIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
                                Podcast27181.this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                        startService(startIntent);

                        bindAudioService();
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only for uris in this list.
                String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (playlist != null) && (playlist.indexOf(uri) != -1)) {
                    Toast.makeText(Podcast27181.this,
                                   R.string.downloaded_file_deleted,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the load of this screen's cache file counts, the name requested in
                // cacheConnection. It triggers a consistency pass over the list and a redraw.
                String cacheFileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
                if ((cacheFileName != null) && cacheFileName.equals("Podcast27181_cache.dat")) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast27181.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Handle service events
    private boolean isPlayingPlaylist()
    {
        // True when the service exists and its playlist matches this screen's list.
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks the file on storage at the cache's path for the uri; a null or empty uri, or no bound
     * cache, gives false.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return audioCache != null && uri != null && uri.length() > 0
                && new File(audioCache.getFilePath(uri)).exists();
    }

    private static String formatTime(int position)
    {
        return FormatUtils.formatTime(position);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null) {
            // The view is looked up on first use and kept.
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setStatusText(String text)
    {
        // The text is stored even when the view is missing, so it can be saved and shown later.
        this.statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void startCacheRefresh()
    {
        // Cancels any earlier pass before starting a new one, so only the latest refresh can
        // redraw the list.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute(new Void[0]);
        }
    }

    private CacheRefreshTask cacheRefreshTask;

    // Syncs cache item states with the files on storage and the player state
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask() {}

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // A local copy of the playlist keeps the loop on one list even if the activity field
            // is replaced during the pass.
            Playlist playlist = Podcast27181.this.playlist;
            boolean triggerCacheAdapterRefresh;
            if ((playlist != null) && (audioCache != null)) {
                boolean sdCardMounted = StorageUtils.isExternalStorageMounted();
                boolean sdCardWritable = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                    AudioItem item =
                                playlistIsPlaying
                                    ? audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int count = playlist.size();
                    triggerCacheAdapterRefresh = false;
                    // The loop checks isCancelled on each step, so a cancelled pass stops early.
                    for (int i = 0; (i < count) && !this.isCancelled(); i++) {
                        AudioItem itemAtIndex = playlist.getItem(i);
                        if (itemAtIndex != null) {
                            String uri = itemAtIndex.uri;
                            // When another list is playing, item is the empty AudioItem, so no row
                            // here counts as playing.
                            boolean playing = itemAtIndex.isSameAs(item);
                            if (audioCache.contains(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);
                                // An entry marked downloaded loses that mark when storage is not
                                // mounted or its file is gone. For example, a downloaded file
                                // deleted outside the app is reset on the next pass.
                                if (cacheItem.downloaded && !(sdCardMounted && isCachedFilePresent(uri))) {
                                    audioCache.setDownloaded(uri, false);
                                    triggerCacheAdapterRefresh = true;
                                }
                                CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
                                // Queued downloads are started again when storage is writable, but
                                // only for remote items that are not live streams.
                                if (sdCardWritable && (cacheItemStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (itemAtIndex.isRemote() && !itemAtIndex.type.isLiveStream()) {
                                        audioCache.download(itemAtIndex.uri, false, false);
                                    }
                                }
                                else if (((cacheItemStatus == CacheItem.CacheStatus.PLAYING)
                                        || (cacheItemStatus == CacheItem.CacheStatus.STREAMING))
                                        && (!playlistIsPlaying || !playing)) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    triggerCacheAdapterRefresh = true;
                                }
                            }
                            // The playing row's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (playlistIsPlaying && playing) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        triggerCacheAdapterRefresh = true;
                                    }
                                    else {
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        triggerCacheAdapterRefresh = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    triggerCacheAdapterRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded marks are checked against storage.
                    int count = playlist.size();
                    triggerCacheAdapterRefresh = false;
                    for (int i = 0; (i < count) && !this.isCancelled(); i++) {
                        AudioItem itemAtIndex = playlist.getItem(i);
                        if (itemAtIndex != null) {
                            String uri = itemAtIndex.uri;
                            if (audioCache.contains(uri) && audioCache.getItem(uri).downloaded
                                    && !(sdCardMounted && isCachedFilePresent(uri))) {
                                audioCache.setDownloaded(uri, false);
                                triggerCacheAdapterRefresh = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService cache = audioCache;
                }
                triggerCacheAdapterRefresh = false;
            }
            return new Boolean(triggerCacheAdapterRefresh);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean triggerCacheAdapterRefresh = (Boolean) result;
            // The rows are redrawn only for a pass that was not cancelled and changed something.
            if (!this.isCancelled() && triggerCacheAdapterRefresh && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Handle audio events
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing and drives both the seek
                        // bar and the elapsed-time text.
                        int position = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        isPlayerControlsEnabled();
                    }
                }
                else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                }
                else if (!"com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
                    // Error text replaces the status line; a null message leaves it as it was.
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioConnected = true;
            isPlayerControlsEnabled();

            // If the playback service was just created, initialize it with current playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches this one, the
                // activity adopts the service's instance so both share the current index and
                // state. Otherwise the service is given this list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Podcast27181.this.playlist.matches(servicePlaylist)) {
                        Podcast27181.this.playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PodcastListAdapter adapter = (PodcastListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(Podcast27181.this.playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // A consistency pass runs now that the player state is known, and a pending first
                // track is played.
                startCacheRefresh();
                if (pendingInitialTrack) {
                    playTrack(0);
                    pendingInitialTrack = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache is asked to load this screen's cache file; the LOADED broadcast with the
            // same file name answers. Auto-start is enabled when the service plays this list.
            audioCache = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCache.requestCache("Podcast27181_cache.dat");
            isCacheEnabled();
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setAutoStart(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex(audioCache);
            }
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flags and the adapter's cache index are cleared; the audioCache field keeps its
            // last reference.
            cacheBound = false;
            cacheIndex = null;
            isCacheEnabled();
            PodcastListAdapter adapter = (PodcastListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheIndex((CacheIndex) null);
            }
        }
    };

    private void playTrack(int position)
    {
        if (playlist != null) {
            // The index is moved even if playback cannot start, so the list still shows the chosen
            // row.
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem;
        PodcastListAdapter adapter = (PodcastListAdapter) this.recycler.getAdapter();
        if (adapter != null) {
            // The item is read from the adapter at the same position, so playback starts only once
            // an adapter exists and the service is bound.
            audioItem = (AudioItem) adapter.getItem(position);
        }
        else {
            audioItem = null;
        }
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoStart(true);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", position);
            if (this.audioCache != null) {
                // A stored offset of 0 or more is sent as SEEK_TO, so the track resumes where it
                // stopped; 0 starts it from the beginning.
                int offset = this.audioCache.getProgress(audioItem.uri);
                if (offset >= 0) {
                    startIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", offset);
                }
            }
            startService(startIntent);

            this.trackTitleText = null;
            // If the service is not connected yet, it is bound with the same intent so the
            // connection callback can finish setup.
            if (!this.audioConnected) {
                this.audioConnectRequested = true;
                bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // The layout is audio_main, which must contain the recycler and contentAdLayout views used
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means no swatch colour, which keeps the previous toolbar colour.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // For the track-info helper classes TrackInfoDialogCallback and Podcast27181ShowTrackInfo.
    void dismissLoadingDialog()
    {
        // Clears the pending lookup state without removing any dialog.
        infoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }
}
