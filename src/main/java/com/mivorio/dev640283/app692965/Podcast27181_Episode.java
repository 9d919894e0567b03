/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services: an audio service that plays playlist tracks and an audio cache
 * service that stores downloaded files, their status and saved positions. onStart takes the
 * playlist, shows the track, binds both services and registers three broadcast receivers, and
 * onStop saves the cache, unbinds and unregisters, so service and receiver fields are set only
 * between those two calls. Service callbacks, broadcasts and menu actions all feed a small set of
 * helpers that refresh the seek bar, time labels, status text, play/pause buttons and menu items.
 * Each broadcast is first matched to the shown track by comparing its URI with getCurrentFile().
 * "Playing this track" means the service's playlist matches ours and its current index equals
 * trackIndex.
 */
package com.mivorio.dev640283.app692965;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail screen. Views are looked up lazily and cached in fields, and the service
 * references are filled in by the two ServiceConnection callbacks. Every method that uses
 * audioService or audioCache therefore checks for null first, because either may be unset before
 * binding completes or after onStop.
 */
@SuppressWarnings("ConstantConditions")
public class Podcast27181_Episode extends MivorioActivity
{
    /**
     * Stays -1 until onCreate looks it up through ThemeHelper; showTrack reads it when it builds a
     * category label.
     */
    int episodeId = -1;
    /**
     * Index of the shown item in playlist, or -1 when no track has been shown yet. showTrack sets
     * it once the playlist has an item at the index, and onCreate restores it from the saved
     * bundle under the key "Track".
     */
    private int trackIndex = -1;
    /**
     * Static, so it is shared by every instance. It gates the download and download-and-play
     * context entries. While it is false, onPrepareOptionsMenu hides the download, cancel and
     * delete options items whatever their cache status.
     */
    private static boolean allowDownload = false;
    /**
     * Static and shared by every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created on the thread that builds the activity. It is used to post the delayed status
     * restore after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloadReceiver;
    /**
     * audioBound turns true only once onServiceConnected obtains a service. audioBindRequested
     * turns true as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds when the connection never completed.
     */
    private boolean audioBound, audioBindRequested;
    private AudioService audioService;
    /**
     * Default tint until applyTint replaces it, either from the toolbar theme or from the colour
     * passed to onToolbarSwatchReady.
     */
    private int tintColor = 0xDFFFFFFF;
    private View buttonsView;
    private ImageButton playButton, pauseButton;
    /**
     * May be swapped for the audio service's own Playlist instance when the two match. After that
     * swap, index reads here and in the service see the same object.
     */
    private Playlist playlist;
    /**
     * Reconciles this screen's playlist with the service's once bound. If the screen already has a
     * playlist, it either hands it over or adopts the service's one. If not, it may take the
     * service's playlist when that playlist belongs to this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds its service behind get(), which can return null; in that case
            // nothing is marked bound and the UI is left untouched.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            if (audioService != null)
            {
                audioBound = true;
                // Runs before the playlist reconciliation below, so it compares the service
                // against whatever playlist this screen held when binding finished.
                syncPlaybackUi();

                if (playlist != null)
                {
                    // We arrived via UI
                    Playlist p = audioService.getPlaylist();
                    // An empty or absent service playlist is replaced by ours and tagged with
                    // player type 2. That is the same type value the receivers check in
                    // STATE_CHANGED broadcasts.
                    if (p == null || p.size() == 0)
                    {
                        // No playlist loaded, use the passed in one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (playlist.matches(p))
                    {
                        // Use the loaded one
                        playlist = p;
                    }
                    else
                    {
                        // The service holds a different, non-empty playlist. Ours replaces it only
                        // when that playlist's state is none of Preparing, Playing or Paused, so
                        // opening this screen does not interrupt a session that is still active.
                        AudioService.PlaybackState state = p.state;
                        if (state != AudioService.PlaybackState.Preparing
                                && state != AudioService.PlaybackState.Playing
                                && state != AudioService.PlaybackState.Paused)
                        {
                            // Nothing active, ours takes priority
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                    // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
                    // go-to-track and download items against the now-known service playlist.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on this episode then start the blinker
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused)
                    {
                        // The service can be paused on a different item even when the index
                        // matches, for example after the playlist was reconciled. The item check
                        // keeps the blinker for the case where the paused item is this one.
                        AudioItem item1 = playlist.getCurrentItem();
                        // Don't start blinking if it's just paused on a different item
                        if (item1 != null && item1.isSameAs(audioService.getCurrentItem()))
                        {
                            startBlinking();
                        }
                    }
                }
                else
                {
                    // Called from outside
                    Playlist pl = audioService.getPlaylist();
                    // Only a non-empty playlist tagged with player type 2 is considered. It is
                    // adopted when its stored class name equals this class's name, or when this
                    // class's name contains the stored fragment. For example, a fragment
                    // "_Episode" would match this class's full name.
                    if (pl != null && pl.size() > 0)
                    {
                        if (audioService.getPlayerType() == 2)
                        {
                            String classToMatch = Podcast27181_Episode.this.getClass().getName();
                            String classNameOnPlaylist = pl.className;
                            if (classToMatch.equals(classNameOnPlaylist) || classToMatch.contains(pl.classNameFragment))
                            {
                                // After adoption, the service's current index becomes the shown
                                // track.
                                playlist = pl;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // Clears the binding state but leaves audioBindRequested set. onStart therefore does not
        // bind again until onStop has unbound and reset both flags.
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
            audioService = null;
        }
    };
    private AudioCacheService audioCache;
    private boolean cacheBound, cacheBindRequested;
    /**
     * Once the cache service is bound, asks it to load this screen's cache file and redraws the
     * status, stored progress and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCache = (AudioCacheService) ((ServiceBinder) service).service.get();
            // Set before the null check, so onStop unbinds the connection even when get() returned
            // null.
            cacheBound = true;
            if (audioCache != null)
            {
                // Uses the same file name that onStop saves to. The cache receiver reacts to a
                // LOADED broadcast carrying this name by refreshing the menu items.
                audioCache.requestCache("Podcast27181_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Re-establish file status display
                        updateStatusForFile(item.uri);
                        // Re-establish progress display as well, unless this track is the one playing
                        if (audioService != null)
                        {
                            // When the service is on this very track, the seek bar is driven by
                            // the live position. Restoring stored progress here would overwrite it
                            // with an older value.
                            boolean playingTrack =
                                    playlist.matches(audioService.getPlaylist()) &&
                                            audioService.currentTrackIndex == trackIndex;
                            if (!playingTrack)
                            {
                                restoreProgress(item.uri);
                            }
                        }
                        else
                        {
                            restoreProgress(item.uri);
                        }
                    }
                    // Runs even when the item is null, so the download, cancel and delete items
                    // are hidden in that case.
                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCache = null;
        }
    };
    private ProgressBar downloadProgress;
    private TextView totalTimeText, currentTimeText;
    private boolean blinkOn;
    /**
     * Each run flips the current-time label between visible and invisible. blinkOn starts false,
     * so the first run hides the label. stopBlinking makes the label visible again but does not
     * reset blinkOn.
     */
    private PeriodicTask blinker = new PeriodicTask(new Runnable()
    {
        public void run()
        {
            if (currentTimeText != null)
            {
                if (blinkOn)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private SeekBar seekBar;
    private int swatchColor;
    private TextView statusText;
    /**
     * Moves the seek bar to the live position, and while the service reports playing it reposts
     * itself on the seek bar one second later. The chain ends once playback pauses or stops, the
     * service is gone, or onStop clears seekBar.
     */
    private Runnable seekUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null)
            {
                if (audioService != null &&
                        (audioService.isPlaying() || audioService.isPaused()))
                {
                    // The position is applied only for this track. When another track plays, the
                    // runnable still reschedules itself but leaves this screen's bar alone.
                    boolean playingThis =
                            playlist != null &&
                                    playlist.matches(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                    if (playingThis)
                    {
                        int seekPosition = audioService.getPosition();
                        // Zero or negative positions show as 0 and "0:00" instead of going through
                        // formatTime.
                        if (seekPosition > 0)
                        {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(FormatUtils.formatTime(seekPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        int delay = 1000; // milliseconds
                        seekBar.postDelayed(this, delay);
                    }
                }
            }
        }
    };
    private MenuItem goToTrackItem;

    /**
     * Adds a context entry only when its id is not already in the menu, so each id appears at most
     * once per build.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(Menu.NONE, itemId, 0, titleResourceId);
        }
    }

    /**
     * Returns the cache's status for the file, or defaultStatus when the cache is unbound or
     * reports NONE. For example, a playing stream with no cache entry yields the PLAYING passed in
     * by the caller.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status = audioCache != null ? audioCache.getStatus(filename) : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE)
        {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Re-reads the seek bar and shows either live values from the service, when it is prepared and
     * on this track, or the progress stored in the cache. It also installs the drag listener and
     * sets the play/pause buttons. It does nothing until both the seek bar and the service are
     * available.
     */
    private void syncPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            // Only re-establish progress display for this file,
            // in case we are playing another one
            boolean playingTrack =
                    playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
            // Live duration and position are read only when the service reports prepared and is on
            // this track, because another track's values would not fit this bar.
            if (audioService.isPrepared() && playingTrack)
            {
                // The bar's range equals the service duration, so progress values and service
                // positions share one unit. showTrack sets this max earlier from item.duration
                // times 1000.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTime(FormatUtils.formatTime(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    int delay = 1000; // milliseconds
                    // Starts the seekUpdater chain, which keeps the bar moving for as long as the
                    // service reports playing.
                    seekBar.postDelayed(seekUpdater, delay);
                }
            }
            else
            {
                // Not live: the bar shows the stored progress for this item. For example, a cached
                // value of 65000 sets the bar to 65000 and the label to formatTime(65000).
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCache != null && item != null)
                {
                    int progress = audioCache.getProgress(item.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // Without a cache or an item, only the bar is zeroed and the time label keeps
                    // its previous text.
                    seekBar.setProgress(0);
                }
            }
            // Only drags by the user act. The service seeks only when it is on this track.
            // Otherwise the value is just stored as cache progress and shown, so the next
            // startPlayback sends it as SEEK_TO through getSeekPosition. Nothing happens while the
            // audio service is unbound.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    boolean playingTrack =
                                            playlist != null &&
                                                    playlist.matches(audioService.getPlaylist()) &&
                                                    audioService.currentTrackIndex == trackIndex;
                                    if (playingTrack)
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(FormatUtils.formatTime(progress));
                                    if (audioCache != null)
                                    {
                                        audioCache.setProgress(getCurrentFile(), progress);
                                    }
                                }
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
            // Pause is shown only when the service is playing this track; any other state shows
            // play.
            setPlayPauseVisible(audioService.isPlaying() && playingTrack);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast27181_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    // Child activities specify this
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    // Child activities return the names of their parent activities
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Inflates the options menu and keeps the go-to-track, download, cancel and delete items in
     * fields. updateGoToTrackItem, updateDownloadMenuItems and onPrepareOptionsMenu can then
     * toggle their visibility without searching the menu again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // showShareItem is true as initialised, so the share action is pinned to the toolbar with
        // its own icon; otherwise the share item is removed.
        if (showShareItem)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * @noinspection WeakerAccess
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to cache service broadcasts. Apart from LOADED, which is matched by cache file
         * name, every action is ignored unless its FROM_URI or FILE extra equals the shown track's
         * URI, so events for other episodes leave this screen alone.
         */
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED is matched against this screen's cache file name, not a track. Once the cache
            // is loaded, the download, cancel and delete items can be computed.
            if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
                if (filename != null && filename.equals("Podcast27181_cache.dat"))
                {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A download start only changes which menu items apply, so nothing else is
                // refreshed.
                String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // Update menu, so menu item to cancel download shows up
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Finished and already-cached files are handled alike: the progress bar is hidden,
                // the menu updated, and the status recorded both on screen and in the cache.
                String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // Hide downloading progress bar
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        // Update menu, so menu item to cancel download goes away
                        updateDownloadMenuItems();

                        // If this was requested by download and play, then start playing
                        boolean playWhenDownloaded = intent.getBooleanExtra(
                                "com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                        // AUTOPLAY is set by the download-and-play paths (context entry 11 and the
                        // download started from startPlayback). In that case playback of this
                        // track starts as soon as the file is present.
                        if (playWhenDownloaded)
                        {
                            Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                            setStatusText(CacheItem.CacheStatus.PLAYING);
                            if (fromUri != null && audioCache != null && playlist != null)
                            {
                                // Record the new status in the audio cache
                                int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                                if (position != -1)
                                {
                                    audioCache.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.PLAYING);
                                }
                                else
                                {
                                    audioCache.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                            }
                            // The PLAY intent carries this screen's track index and player type 2.
                            // It carries no SEEK_TO here, unlike the intents built in
                            // startPlayback.
                            i.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                            startAudioService(i);
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                            if (fromUri != null && audioCache != null && playlist != null)
                            {
                                // Record the new status in the audio cache
                                int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                                if (position != -1)
                                {
                                    audioCache.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                                }
                                else
                                {
                                    audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action))
            {
                // A DELETED event for this track shows a temporary "deleted" message and a toast.
                // 4.5 seconds later the status line is rebuilt from the current state, because the
                // message would otherwise stay.
                String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Restore the status text after 4.5 seconds
                        if (handler != null)
                        {
                            Runnable task = new Runnable()
                            {
                                public void run()
                                {
                                    // The delayed run reads the state at that later time: Playing
                                    // or Paused from the service wins, otherwise the cache's
                                    // status is shown. Without a cache the message stays.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else
                                        {
                                            if (audioCache != null)
                                            {
                                                setStatusText(audioCache.getStatus(getCurrentFile()));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (audioCache != null)
                                        {
                                            setStatusText(audioCache.getStatus(getCurrentFile()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            };
                            long delayMillis = 4500;
                            handler.postDelayed(task, delayMillis);
                        }
                        Toast.makeText(Podcast27181_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download shows CANCELLED and refreshes the menu so cancel disappears
                // and download can return.
                String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        // A non-empty error text from the service is shown inside the
                        // error_message format; an empty or missing one falls back to the generic
                        // ERROR label.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
                if (filename != null && filename.length() > 0)
                {
                    if (filename.equals(getCurrentFile()))
                    {
                        // The STATUS extra must be the exact name of a CacheStatus constant,
                        // because Enum.valueOf throws IllegalArgumentException for any other
                        // string.
                        String statusValue = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATUS");
                        if (statusValue != null)
                        {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
                            setStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a status label into the lazily found status view. STOPPED and READY show as an empty
     * line; every other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // Hide stopped and ready states
            if (status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows the cache's status for the given file; it does nothing while the cache is unbound.
     */
    private void updateStatusForFile(String filename)
    {
        if (audioCache != null)
        {
            CacheItem.CacheStatus status = audioCache.getStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Shows free text such as progress, error or buffering messages in the same view setStatusText
     * uses, so the next status update replaces it.
     */
    private void setStatusMessage(String statusMessage)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Puts the stored position for the file on the seek bar. Unlike syncPlaybackUi it applies only
     * positive values, so a stored 0, or no cache, leaves the bar and label as they were.
     */
    private void restoreProgress(String filename)
    {
        if (audioCache != null)
        {
            int progress = audioCache.getProgress(filename);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatTime(progress));
                }
            }
        }
    }

    /**
     * @noinspection WeakerAccess
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to progress, cancellation and error broadcasts from the file downloader for the
         * shown track. It drives the status text and the download progress bar, and after each
         * event it refreshes the download menu items.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        long current = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.TOTAL_BYTES", 0L);
                        // With a known total the text shows "x of y" and the bar uses the unit
                        // conversion of both byte counts. The bar is hidden once the converted
                        // current value reaches the converted total.
                        if (total > 0)
                        {
                            String text = FormatUtils.formatProgress(context, current, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(text);
                            if (downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null)
                            {
                                int current1 = FormatUtils.toProgressUnits(current);
                                int max = FormatUtils.toProgressUnits(total);
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(current1);
                                downloadProgress.setVisibility(
                                        current1 < max ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            // A total of 0, or a missing total, means the size is unknown, so only
                            // the bytes received so far are shown and the bar is not touched.
                            String text = FormatUtils.formatSize(context, current,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(text);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentFile()))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            // Hiding the bar on cancel keeps a partial progress bar from remaining
                            // on screen.
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFile()))
                    {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Lazily finds the total-time label and sets it; missing views are skipped quietly.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Shows go-to-track only when the service has this playlist, a track is shown, and the
     * playlist's current index differs from the shown track. For example, current index 4 with
     * trackIndex 2 makes it visible. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGoToTrackItem()
    {
        if (goToTrackItem != null)
        {
            boolean visible = goToTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlayingThisPlaylist() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            if (visible != shouldBeVisible)
            {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache and invalidates the menu
     * only if something changed. The invalidation reruns onPrepareOptionsMenu, which applies the
     * same rules but also requires allowDownload, so its result is what finally shows.
     */
    private void updateDownloadMenuItems()
    {
        boolean changed = false;
        if (audioCache != null && playlist != null)
        {
            String fileName = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // A track counts as downloadable only if it is remote and not yet cached. Local, asset
            // and already-cached items never offer download or cancel.
            boolean downloadable = item != null && item.isRemote() && !audioCache.isCached(fileName);
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloadable(fileName);
                if (visible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isQueuedOrDownloading(fileName);
                if (visible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                // Delete is offered for remote items whose file is cached, independent of the
                // download state checks above.
                boolean shouldBeVisible = item != null && item.isRemote() && audioCache.isCached(getCurrentFile());
                if (visible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        }
        else
        {
            // Without a cache or playlist nothing can be judged, so all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True when the cache status is none of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so a file
     * already in flight or in use is not downloaded again. It returns false while the cache is
     * unbound.
     */
    private boolean isDownloadable(String currentFile)
    {
        boolean downloadable = false;
        if (audioCache != null)
        {
            CacheItem.CacheStatus status = audioCache.getStatus(currentFile);
            downloadable = status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
        }
        return downloadable;
    }

    /**
     * Reads the slider position that startPlayback sends as SEEK_TO and stores as progress. It is
     * 0 when there is no seek bar.
     */
    private int getSeekPosition()
    {
        int time = 0;
        if (getSeekBar() != null)
        {
            time = seekBar.getProgress();
        }
        return time;
    }

    /**
     * Lazily finds the current-time label. The blinker and stopBlinking depend on this field, so
     * the label must be looked up here before blinking can be undone.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Starts the periodic visibility toggle used to mark this track as paused.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops the toggle and forces the label visible so it is not left hidden halfway through a
     * blink. This happens only after the label has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches between the play and pause buttons. The surrounding buttons container gets the
     * listener matching the visible button, so a tap anywhere on it does what the visible icon
     * shows.
     */
    private void setPlayPauseVisible(boolean showPauseNotPlay)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(showPauseNotPlay ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPauseNotPlay ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPauseNotPlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @noinspection WeakerAccess
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors audio service broadcasts onto this screen. State changes for the shown track
         * drive buttons, blinker and status. Position changes update the bar and the stored
         * progress. Track changes follow the service to its new index.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev640283.app692965.extra.CURRENT_ITEM");
                // If playing what is shown on screen, then show buttons, otherwise hide them
                boolean playingThis = playerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem());
                // The broadcast counts as this track only with player type 2, a playlist whose
                // current index is trackIndex, and a broadcast item that is the same as the
                // playlist's current item.
                if (playingThis)
                {
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // null or any other string.
                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                    setPlayPauseVisible(ps == AudioService.PlaybackState.Playing);
                    if (ps == AudioService.PlaybackState.Playing)
                    {
                        syncPlaybackUi();
                        stopBlinking();
                        // While playing, the cache's own status (for example STREAMING) is
                        // preferred, and PLAYING is used only when the cache has none.
                        setStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (ps == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (ps == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentFile(),
                                CacheItem.CacheStatus.STOPPED));
                    }
                    else if (ps == AudioService.PlaybackState.Preparing)
                    {
                        // Buffering is shown only for remote items that are not cached, since
                        // local and cached files start without network loading.
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null && item1.isRemote() &&
                                    (audioCache == null || !audioCache.isCached(item1.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGoToTrackItem();
                    }
                }
                else
                {
                    // A state change for another track or playlist resets this screen to an idle
                    // look: zero progress, play button, no blinking.
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
                // Only positions for the shown file are applied. Each one is also stored in the
                // cache, so reopening the episode later restores the last heard position.
                if (isCurrentFile(file))
                {
                    int position = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }

                    if (audioCache != null)
                    {
                        audioCache.setProgress(file, position);
                    }
                }
            }
            else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Podcasts don't show now playing text
            }
            else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action))
            {
                // The service moved to another track; the screen follows unless it already shows
                // that index. showTrack ignores an index for which the playlist has no item,
                // including the -1 default.
                int index = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", -1);
                if (index != trackIndex)
                {
                    showTrack(index);
                }
            }
            else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the audio service is bound; with no service
                // the broadcast is ignored.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Null and empty names never match, so the empty string that getCurrentFile returns for a
     * missing item never counts as the current file.
     */
    private boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Zeroes the bar and time label; used when playback stops or a broadcast concerns another
     * track.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Lazily finds the seek bar. Callers then use the seekBar field directly after checking the
     * return value.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds this playlist and is on the shown index, whatever its playing
     * state; callers check isPlaying or isPaused separately.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True only for QUEUED or DOWNLOADING; this decides whether cancel is offered. It returns
     * false while the cache is unbound.
     */
    private boolean isQueuedOrDownloading(String currentFile)
    {
        boolean queuedOrDownloading = false;
        if (audioCache != null)
        {
            CacheItem.CacheStatus status = audioCache.getStatus(currentFile);
            queuedOrDownloading = status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return queuedOrDownloading;
    }

    /**
     * Returns the URI of the shown item, or "" when there is no playlist or item. The broadcast
     * filters compare against this value, so nothing matches while no track is shown.
     */
    private String getCurrentFile()
    {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Pauses only when the service is on this track. PAUSED is stored in the cache before the
     * PAUSE action is sent, so the stored status already reads paused when broadcasts come back.
     */
    private void pausePlayback()
    {
        if (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex)
        {
            // Update status in the audio cache
            if (audioCache != null)
            {
                audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startService(i);
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Mode the play button and context entry 15 use; onStart replaces it with the user's default
     * from PodcastPreferences.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    /**
     * Picks the playback source in a fixed order: a local file or an asset plays directly, a
     * live item does nothing, a cached remote item plays from the cache, an uncached remote item
     * streams in STREAM mode, and any other mode starts a download. Each playing path stores the
     * slider position as progress and sends it as SEEK_TO, so playback starts where the slider
     * stands.
     */
    private void startPlayback(PlaybackMode mode)
    {
        // An invalid or unset trackIndex makes the whole call do nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // The service gets this playlist and player type 2 before any PLAY intent, so the
                // TRACK_INDEX sent below points into this playlist. Auto-start is switched on as
                // well.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Local files and assets need neither the cache nor a download, so they always
                // play directly with the slider position as SEEK_TO.
                if (item.isLocal() || item.isAsset())
                {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    i.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
                    if (audioCache != null)
                    {
                        audioCache.setProgress(item.uri, seekTo);
                    }
                    // Show the playing status right away
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(i);
                }
                else if (!item.type.isLiveStream())
                {
                    // Remote items need the cache service to decide between cache, stream and
                    // download; without it only a toast is shown.
                    if (item.isRemote())
                    {
                        // Remote items need the audio cache
                        if (audioCache != null)
                        {
                            if (audioCache.isCached(item.uri))
                            {
                                // Play from cache
                                Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                i.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                i.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
                                audioCache.setProgress(item.uri, seekTo);
                                // Show the status right away
                                if (audioService != null)
                                {
                                    // The status depends on how the service is handling this file
                                    // right now: STREAMING when it is already streaming it,
                                    // otherwise PLAYING.
                                    boolean currentlyStreaming = isCurrentFile(audioService.getCurrentItem().uri)
                                            && audioService.isStreaming();
                                    if (currentlyStreaming)
                                    {
                                        setStatusText(CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else
                                {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                startAudioService(i);
                            }
                            else if (mode == PlaybackMode.STREAM)
                            {
                                // Stream
                                Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                i.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                i.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
                                audioCache.setProgress(item.uri, seekTo);
                                // Show the status right away
                                boolean currentlyDownloaded = audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingLocal();
                                // Inverse of the cached case: if the service is already playing
                                // this file locally the label reads PLAYING, otherwise STREAMING.
                                if (currentlyDownloaded)
                                {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                else
                                {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                startAudioService(i);
                            }
                            else
                            {
                                // Download and play later
                                if (isDownloadable(item.uri))
                                {
                                    // Download mode saves the slider position first, so playback
                                    // started later by the AUTOPLAY broadcast can resume from it.
                                    String currentFile = item.uri;
                                    if (currentFile != null && currentFile.length() > 0)
                                    {
                                        // See if external storage is available
                                        if (StorageUtils.isExternalStorageAvailable())
                                        {
                                            audioCache.setProgress(item.uri, getSeekPosition());
                                            // The third argument true matches the autoplay flag
                                            // used by download-and-play. A false return means the
                                            // download could not be started and is reported with a
                                            // toast.
                                            if (!audioCache.download(currentFile, false, true))
                                            {
                                                Toast.makeText(this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the command with startService first, so the service keeps running after this screen
     * unbinds. It binds on the same intent only if not yet bound; when already bound, it refreshes
     * the UI immediately.
     */
    private void startAudioService(Intent audioServiceIntent)
    {
        startService(audioServiceIntent);
        if (!audioBound)
        {
            audioBindRequested = true;
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Update visible status
            syncPlaybackUi();
        }
    }

    /**
     * Starts playback in the preferred mode from the user's settings.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on this track; pausePlayback checks that itself.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private boolean showShareItem = true;

    /**
     * Makes index the shown track and fills the views from its item. It then restores status,
     * stored progress and duration, updates the menu items, and finally mirrors the service's
     * state when it is on this track. An index without an item changes nothing, not even
     * trackIndex.
     */
    private void showTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String date = "";
                // A parsable publication date is shown as a relative span with minute resolution
                // and abbreviated month names. A date string DateParser cannot read is shown
                // exactly as stored.
                boolean hasDate = item.pubDate != null && item.pubDate.length() > 0;
                if (hasDate)
                {
                    Date d = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (d != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(
                                d.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE
                        ).toString();
                    }
                    else
                    {
                        date = item.pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(title);
                }

                boolean hasTrackNumber = trackIndex != -1 && playlist != null;
                String trackNumberText = "";
                if (hasTrackNumber)
                {
                    // The position is shown one-based: trackIndex 0 in a 12-item playlist gives
                    // the arguments 1 and 12.
                    trackNumberText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (hasTrackNumber)
                {
                    if (trackText != null)
                    {
                        trackText.setText(trackNumberText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (dateText != null)
                    {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null)
                {
                    // A null description falls back to the no_description text so the view never
                    // keeps a previous track's text.
                    if (description != null)
                    {
                        descText.setText(description);
                    }
                    else
                    {
                        descText.setText(getString(R.string.no_description));
                    }
                }

                String artist = "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status and stored progress come from the cache before the duration is applied;
                // both steps do nothing while the cache is unbound.
                updateStatusForFile(item.uri);
                restoreProgress(item.uri);
                // item.duration is multiplied by 1000 to become the bar's max, e.g. 125 gives
                // 125000. A zero or negative duration leaves the previous total time and max
                // unchanged.
                if (item.duration > 0)
                {
                    setTotalTime(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGoToTrackItem();
                updateDownloadMenuItems();

                // Applies the same state handling as a STATE_CHANGED broadcast for this track, so
                // a screen opened mid-playback shows the right buttons, blinker and status at
                // once.
                if (audioService != null && isPlayingCurrentTrack())
                {
                    setPlayPauseVisible(audioService.isPlaying());
                    AudioService.PlaybackState ps = audioService.getState();
                    if (ps == AudioService.PlaybackState.Playing)
                    {
                        syncPlaybackUi();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (ps == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (ps == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (ps == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null && item1.isRemote() &&
                                    (audioCache == null || !audioCache.isCached(item1.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                else
                {
                    // The service is on another track or unbound, so the play button is shown and
                    // blinking stops.
                    setPlayPauseVisible(false);
                    stopBlinking();
                }
                String title1 = getActivityTitleForAnalytics();
                String category = "Podcast (" + ThemeHelper.getActivityName(this, episodeId) + ")";
            }
        }
    }

    /**
     * Stores trackIndex under "Track"; onCreate reads it back with that key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Wires the play and pause buttons and the buttons container to their listeners and to the
     * context menu, then looks up episodeId and resolves the track to show. It also loads the
     * banner, routes volume keys and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast27181_activity_title);

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering for the context menu makes a long press on the button open
            // onCreateContextMenu with the download and playback entries.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (episodeId == -1)
        {
            episodeId = ThemeHelper.getActivityIndex(this, "com.mivorio.dev640283.app692965.Podcast27181");
        }

        if (savedInstanceState != null)
        {
            // Restores the index saved by onSaveInstanceState, which also makes onStart show this
            // track instead of the intent's TRACK_INDEX.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    showTrack(trackIndex);
                }
            }
        }

        // Show specified track on first start
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // The intent's TRACK_INDEX is read together with the manager's current playlist,
                // so the index refers to that playlist.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27181_PlaylistManager.getCurrent();
                showTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTint to take its colour from the toolbar theme.
        applyTint(-1);
    }

    /**
     * Tints the play and pause icons and the time, status, track and date labels. A colour of -1
     * means "use the toolbar theme's title colour"; if that theme attribute does not resolve (0),
     * the previous tintColor is kept. SRC_IN paints the icon shapes entirely in the tint.
     */
    private void applyTint(int color)
    {
        if (color == -1)
        {
            int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0)
            {
                tintColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        }
        else
        {
            tintColor = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Builds the long-press menu with numbered entries handled in onContextItemSelected: 11
     * download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete. It stays empty apart from its title until the cache is bound and a playlist
     * exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);

                // Remote and not yet cached: offer download actions, cancel and streaming
                // according to the cache status, plus pause and stop for this track.
                if (item != null && item.isRemote() && !audioCache.isCached(getCurrentFile()))
                {
                    if (allowDownload && isDownloadable(getCurrentFile()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Offer streaming only if the file isn't already streaming, downloading, downloaded or playing
                    String currentFile = getCurrentFile();
                    // Streaming is offered only when the cache status is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
                    boolean allowStream = false;
                    if (audioCache != null)
                    {
                        CacheItem.CacheStatus status = audioCache.getStatus(currentFile);
                        allowStream = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING &&
                                status != CacheItem.CacheStatus.PAUSED;
                    }
                    if (allowStream)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() &&
                            (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null)
                {
                    // Local, asset or cached items: play is offered unless this track is already
                    // playing, and pause and stop follow the service state as above.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() &&
                            (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // No audio service is bound: isPlayingCurrentTrack is then false, so the left
                    // side of the test is true and audioService is never dereferenced.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Rewind makes sense only once the bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any cached file of the shown track, remote or not.
                if (audioCache.isCached(getCurrentFile()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Runs after every menu invalidation and sets the final visibility of go-to-track and the
     * three download items from the current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (goToTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Hidden when the playlist has no current track (-1) or is on the shown one. For
                // example, current index 3 and trackIndex 5 shows the item.
                boolean notThisTrack = currentIndex != -1 && currentIndex != trackIndex;
                goToTrackItem.setVisible(playingPlaylist && notThisTrack);
            }
            else
            {
                goToTrackItem.setVisible(false);
            }
        }
        // All three download items also require allowDownload; when it is false they are hidden
        // even if updateDownloadMenuItems made them visible.
        if (allowDownload && audioCache != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCache.isCached(currentFile);
            if (downloadItem != null)
            {
                downloadItem.setVisible(downloadable && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.isCached(getCurrentFile()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when the service holds this playlist, regardless of which track is current or whether
     * it plays.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Handles the toolbar actions. Each case consumes the event with true; unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.share:
                // The share text is the item title with an optional bracket of artist, album and
                // formatted date, followed by the item URI. For example, artist "A" and a parsable
                // date give "Title (A, <date>) <uri>". A date DateParser cannot read is left out.
                String shareText = "";

                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null)
                    {
                        title = item1.title;

                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            String extraString = title + " (";
                            if (hasArtist)
                            {
                                extraString += artist;
                                if (hasAlbum)
                                {
                                    extraString += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                    {
                                        extraString += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                extraString += album;
                                if (hasDate)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                    {
                                        extraString += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                {
                                    extraString += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            extraString += ")";
                            title = extraString;
                        }
                        shareText = title + " " + item1.uri;
                    }
                }
                else
                {
                    // Without a playlist only the screen title is shared, with no URI.
                    shareText = title;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The assembled text is placed into the listening_to string and offered to any app
                // that accepts plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                // Stop acts whenever the service holds this playlist, even if it is playing a
                // different track than the one shown.
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(i);
                }
                return true;
            case R.id.rewind:
                // Rewinds the service's current track, which may not be the shown one. Its stored
                // progress is reset through the playlist's current item, and the bar is zeroed
                // only when that track is the shown one.
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                        {
                            audioCache.setProgress(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Jumps to the playlist's current track, or explains with a toast that there
                    // is none.
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // The bound cache is called directly. Otherwise a DOWNLOAD intent with AUTOPLAY
                // false reaches the cache service, which comes up to handle it.
                if (audioCache != null)
                {
                    audioCache.download(getCurrentFile(), false, false);
                }
                else
                {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                // Cancel needs the bound cache; with no binding the tap does nothing.
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                // Delete works bound or unbound: unbound, a DELETE intent is sent to the cache
                // service instead.
                if (audioCache != null)
                {
                    audioCache.delete(getCurrentFile());
                }
                else
                {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches the numbered context entries added by onCreateContextMenu; ids not handled here
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Download and play: autoplay is true on both routes, so the DOWNLOADED broadcast
            // starts playback of this track.
            case 11:
                if (audioCache != null)
                {
                    audioCache.download(getCurrentFile(), false, true);
                }
                else
                {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
                    startService(i);
                }
                getActivityTitleForAnalytics();
                return true;
            // Download only: autoplay false, so completion just records DOWNLOADED.
            case 12:
                if (audioCache != null)
                {
                    audioCache.download(getCurrentFile(), false, false);
                }
                else
                {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case 13:
                if (audioCache != null)
                {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream forces STREAM mode regardless of the preferred playerMode.
            case 14:
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // Play uses the preferred mode, like the play button.
            case 15:
                startPlayback(playerMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;
            // Same rule as the stop option: any track of this playlist is stopped.
            case 17:
                if (isPlayingThisPlaylist())
                {
                    Intent i1 = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(i1);
                }
                return true;
            // Same rule as the rewind option: the service's current track is rewound, and the bar
            // only if it is the shown track.
            case 18:
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null)
                    {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                        {
                            audioCache.setProgress(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCache != null)
                {
                    audioCache.delete(getCurrentFile());
                }
                else
                {
                    Intent i2 = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    i2.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                    startService(i2);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Fetches the playlist if none is held and shows a track, preferring the restored trackIndex
     * over the intent's TRACK_INDEX. It reloads the play mode, requests both service bindings
     * once, and registers the three receivers that onStop unregisters.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast27181_PlaylistManager.getCurrent();
            playlist = Podcast27181_PlaylistManager.getCurrent();
        }
        if (playlist != null)
        {
            // Show current track on restart
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                // Show specified track on new start
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                }
            }
        }

        // Re-read on each start, so a changed preference takes effect when the user returns from
        // the settings screen.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The START action with player
        // type 2 is passed to the binding along with it.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            i.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null check keeps a receiver from being registered twice; onStop nulls each one after
        // unregistering so the next onStart registers again.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast27181_Episode.AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (downloadReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new Podcast27181_Episode.FileDownloaderReceiver();
            if (downloadReceiver != null)
            {
                registerReceiver(downloadReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast27181_Episode.AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // syncPlaybackUi does nothing until audioService is set; onServiceConnected calls it again
        // once the binding completes.
        syncPlaybackUi();
    }

    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Saves the cache, releases both bindings and all three receivers, and drops the cached status
     * view and seek bar so they are looked up again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Must be called before unbind because
        // this will call into service
        if (audioCache != null)
        {
            audioCache.startSave("Podcast27181_cache.dat");
        }
        else
        {
            // With no bound cache the save is requested by intent instead, using the same file
            // name that requestCache loads.
            Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.SAVE_CACHE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            i.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", "Podcast27181_cache.dat");
            startService(i);
        }
        // Unbinds whenever a bind was requested, even if it never connected, and resets both flags
        // so onStart binds again.
        if (audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        // With seekBar null, a pending seekUpdater run does nothing and does not reschedule, which
        // ends the update chain.
        seekBar = null;
    }

    /**
     * Stops the blinker before the activity is destroyed so it no longer toggles a label that is
     * going away.
     */
    @Override
    protected void onDestroy()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * A swatch of -1 means no swatch colour is available, so the backgrounds stay unchanged. The
     * text colour is passed to applyTint either way, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
            {
                header.setBackgroundColor(swatchColor);
            }
        }

        // Apply specified color, or if not specified
        // then the toolbar theme's color
        applyTint(textColor);
    }

    /**
     * Handles a new launch while this activity already exists. setIntent makes later getIntent
     * calls see the new extras; the manager's current playlist replaces ours when present, and a
     * valid TRACK_INDEX is shown.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            // Take the current playlist and show the requested track
            Playlist p = Podcast27181_PlaylistManager.getCurrent();
            if (p != null)
            {
                playlist = p;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
            {
                showTrack(index);
            }
        }
    }
}
