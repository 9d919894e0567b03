/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel a download of, or delete it. The activity binds to AudioService
 * for playback and to AudioCacheService for cached copies, saved positions and cache status; both
 * bindings and three broadcast receivers are set up in onStart and released in onStop, so the two
 * methods must stay paired. Requests go straight to a bound service or, while a binding is
 * missing, out as start intents. Results come back as broadcasts, and the receivers update the
 * seek bar, status text, buttons and menus only when a broadcast concerns the episode at
 * trackIndex. Most methods read the shared playlist, trackIndex and service references, and they
 * check these for null before using them.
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

import com.mivorio.dev640283.app692965.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast27183_Episode extends MivorioActivity {

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static gate for the download entries. In onPrepareOptionsMenu a false value hides download,
     * cancel and delete. In the context menu it removes only the two download items, while the
     * cancel item still depends only on the cache status.
     */
    private static boolean canDownload = false;

    /**
     * Set when bindService is called for AudioService and cleared in onStop. onStop unbinds when
     * either this flag or serviceBound is set, so a bind still in progress is released too. It
     * also stops onStart from binding a second time.
     */
    private boolean serviceStartRequested;
    /**
     * Becomes true only in onServiceConnected and only when the binder yielded a non-null service.
     * startAudioService uses it to choose between binding and refreshing the UI at once.
     */
    private boolean serviceBound;
    /**
     * Null until the connection delivers the service, and again after onStop or a disconnect.
     * Every use is guarded by a null check or by isPlaylistActive or isCurrentTrackPlaying, which
     * include that check.
     */
    private AudioService audioService;
    /**
     * Set when the cache service bind is started and cleared in onStop, so onStart binds at most
     * once per start.
     */
    private boolean cacheBindRequested;
    /**
     * Set in cacheConnection even when the service reference comes back null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Theme helper index of this screen, looked up once in onCreate; -1 means it has not been
     * looked up yet.
     */
    int pageId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 before one is loaded. Only loadTrack and
     * onCreate's restore change it. Every uri filter in the receivers compares against the item at
     * this index through getCurrentFileUri.
     */
    private int trackIndex = -1;
    /**
     * Taken from Podcast27183_PlaylistManager in onStart and onNewIntent. The service connection
     * may replace it with the service's own playlist when the two match.
     */
    private Playlist playlist;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean showShareItem = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    /**
     * Looked up lazily by the receivers. It is hidden when a download finishes, is cancelled or
     * fails.
     */
    private ProgressBar downloadProgress;

    /**
     * Read from PodcastPreferences on every onStart. In startPlayback, STREAM plays an uncached
     * remote item at once, and any other mode downloads it first with autoplay.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Posts the delayed status revert after a cached file is deleted.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Flipped on each blinkTimer tick to alternate the current time label between visible and
     * invisible.
     */
    private boolean blinkOn;
    /**
     * Tint for the play and pause icons and the text labels, kept until applyThemeColor resolves a
     * theme or toolbar title colour.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * The four option items are cached by onCreateOptionsMenu and stay null until the menu exists,
     * so every update checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * One listener of each kind is shared by the play button, the pause button and buttonsView,
     * and updateButtons swaps them on buttonsView.
     */
    private Podcast27183_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast27183_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Looked up lazily, set on every updatePlaybackUi call and cleared in onStop so the next start
     * looks it up again.
     */
    private SeekBar seekBar;

    private TextView totalTimeText;
    private TextView currentTimeText;

    /**
     * Polls the service position about once a second while playback is running. It copies the
     * position to the seek bar and label only when the service is on this playlist and on this
     * track index.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    // Compares the service's own track index with trackIndex. A different episode
                    // playing in the same playlist does not move this screen's bar.
                    boolean isItemPlaying = (playlist != null && playlist.matches(audioService.getPlaylist()))
                            && audioService.currentTrackIndex == trackIndex;
                    if (isItemPlaying) {
                        int seekPosition = audioService.getPosition();
                        // A zero or negative position resets the bar and shows 0:00 rather than
                        // formatting the raw value.
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(FormatUtils.formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // Reposts only while the service reports playing, so a pause or stop ends the
                    // loop. updatePlaybackUi starts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Delegates the parent check to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Stores trackIndex under "Track" so onCreate can read it back after the activity is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast27183_activity_title);

        // The buttons are looked up only if not yet found. Long presses on the play button, the
        // pause button and the button container all open the same context menu, built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolves this screen's theme index once, keyed by the class name string passed here.
        if (pageId == -1) {
            pageId = ThemeHelper.getActivityIndex(this, "com.mivorio.dev640283.app692965.Podcast27183");
        }

        // Restores the track index from a saved state. When the playlist is not yet set here,
        // onStart loads that index after fetching the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Only when a playlist is already set but no track has been restored does the TRACK_INDEX
        // extra of the launching intent choose the track.
        if (playlist != null && trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int trackNumber = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27183_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackNumber);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyThemeColor resolve the colour from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A themeColor of -1 is a sentinel that reads the title colour of the toolbar_theme attribute.
     * If that attribute resolves to 0, the previous this.themeColor is kept. Any other value is
     * used as given, so opaque white, whose int value is -1, cannot be passed explicitly and falls
     * back to the theme.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeColor = themeColor;
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint, so the
            // drawables take the theme colour whatever their own colour is.
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The tint is applied to five text labels: current time, status, total time, track
        // position and date.
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorBg, int colorTitle) {

        // A background of -1 means no swatch colour, and the backgrounds are left alone. The title
        // colour is always forwarded, where -1 again selects the theme fallback.
        if (colorBg != -1) {
            toolbarColor = colorBg;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(colorTitle);
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays in the mode chosen in preferences; the context menu's stream entry is the way
            // to force streaming.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // pausePlayback does nothing unless this episode is the service's current track.
            pausePlayback();
        }
    }

    /**
     * Rebuilds the context menu on each long press from the current state. Only the header is
     * added unless the cache service is bound and a playlist is set. One branch covers episodes
     * that play directly (no item, not remote, or already cached); the other covers remote
     * episodes not yet cached, which can be downloaded or streamed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                // Directly playable means no item, a non-remote item, or a remote item whose uri
                // is already in the cache.
                if ((audioItem == null)
                        || !audioItem.isRemote()
                        || audioCacheService.isCached(getCurrentFileUri())) {
                    if (audioService != null) {
                        // Play is offered unless this track is the one playing. Pause is offered
                        // only while it plays, and stop while it plays or is paused.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                } else {
                    // Download entries appear only when the static gate is on and the cache status
                    // is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                    if (canDownload && canStartDownload(getCurrentFileUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    // Cancel is offered only while the cache reports the file QUEUED or
                    // DOWNLOADING.
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream;
                    String currentItemUri = getCurrentFileUri();
                    if (audioCacheService == null) {
                        canStream = false;
                    } else {
                        final CacheStatus status = audioCacheService.getStatus(currentItemUri);
                        // Streaming is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused. For example, a CANCELLED or ERROR status
                        // offers it again.
                        canStream = (status != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING
                                && status != CacheStatus.PAUSED);
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying is evaluated first and is false when audioService is
                    // null, so isPlaying is only reached with a bound service.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                if (seekBar != null) {
                    // Rewind is offered only when the bar is past its start.
                    if (seekBar.getProgress() > 0) {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered in both branches whenever the current uri is cached.
                if (audioCacheService.isCached(getCurrentFileUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }

    }

    /**
     * Adds an entry only if the id is not already in the menu, so an id reached by two conditions
     * appears once. Entries keep the order in which they are added, since all use order NONE.
     */
    private static void addMenuItem(ContextMenu menu, final int titleIndex, final int titleResourceId) {
        MenuItem item = menu.findItem(titleIndex);
        if (item == null) {
            menu.add(0, titleIndex, Menu.NONE, titleResourceId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are those given to addMenuItem in onCreateContextMenu. Any other id goes to
        // the superclass.
        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (audioCacheService != null) {
                    // The third argument matches the AUTOPLAY extra of the fallback intent.
                    // Without a binding, the request is sent as a DOWNLOAD start intent so the
                    // service handles it once it runs.
                    audioCacheService.download(getCurrentFileUri(), false, true);
                } else {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
                    startService(i);
                }

                getActivityTitleForAnalytics();
                return true;

            case 12:
                // Download
                if (audioCacheService != null) {
                    // Same as entry 11 but without autoplay, so the DOWNLOADED broadcast only
                    // updates the status.
                    audioCacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed and nothing happens.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case 14:
                // Stream
                startPlayback(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();
                return true;

            case 15:
                // Play
                startPlayback(playerType);

                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop
                if (isPlaylistActive()) {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;

            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        final AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCacheService.setProgress(item2.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                // Delete
                if (audioCacheService != null) {
                    // Deletion is done by the bound service or, without one, requested through a
                    // DELETE start intent carrying the uri.
                    audioCacheService.delete(getCurrentFileUri());
                } else {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
                    startService(i);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * startService comes first so the playback service keeps running after onStop unbinds. If a
     * bind is still needed, the UI is refreshed later in onServiceConnected; if already bound, it
     * is refreshed here at once.
     */
    private void startAudioService(Intent i) {
        // Make sure the service is started.
        startService(i);
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Requires a playlist and a valid trackIndex, otherwise nothing happens. When bound, the
     * service receives this playlist with autostart before any PLAY intent is sent. Asset and
     * local items play at once. Remote items that are not live streams play if cached, stream in
     * STREAM mode, or else start a download.
     */
    private void startPlayback(PlaybackMode playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isAsset() || item.isLocal()) {
                    // Playing cached or local file, so go ahead and play
                    Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                    // Playback starts where the bar shows. For example, a bar at 90000 sends
                    // SEEK_TO 90000 and stores 90000 as the cache progress for the uri.
                    int seekPosition = getSeekPosition();
                    i.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekPosition);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }

                    setStatusIcon(CacheStatus.PLAYING);
                    startAudioService(i);
                } else if (!item.type.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
                            Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            i.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            i.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekPosition);

                            audioCacheService.setProgress(item.uri, seekPosition);

                            // Shows STREAMING when the service is already streaming this same
                            // file, so the label keeps matching the source in use; otherwise
                            // PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusIcon(CacheStatus.STREAMING);
                            } else {
                                setStatusIcon(CacheStatus.PLAYING);
                            }
                            startAudioService(i);
                        } else {
                            if (playerType == PlaybackMode.STREAM) {
                                Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                i.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                i.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekPosition);

                                audioCacheService.setProgress(item.uri, seekPosition);

                                // In stream mode the label is PLAYING only if the service is
                                // already playing this file locally; otherwise STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
                                    setStatusIcon(CacheStatus.PLAYING);
                                } else {
                                    setStatusIcon(CacheStatus.STREAMING);
                                }
                                startAudioService(i);
                            } else if (canStartDownload(item.uri)) {
                                startDownload(item);
                            }
                        }
                    } else {
                        // Unable to get reference to AudioCacheService
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Callers reach this only with a bound cache service. A null or empty uri is ignored.
     */
    private void startDownload(final AudioItem item) {
        if (item.uri == null || item.uri.length() <= 0) {
            return;
        }

        if (StorageUtils.isExternalStorageAvailable()) {
            // The bar position is saved as the file's progress before the download starts.
            audioCacheService.setProgress(item.uri, getSeekPosition());

            // download returns false when the request cannot be started, and the user gets a
            // toast.
            if (!audioCacheService.download(item.uri, false, true)) {
                // Unable to start downloading
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            final String externalStorageUnavailableMsg = getString(R.string.error_external_storage_not_available);
            Toast.makeText(this, externalStorageUnavailableMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives playback broadcasts from AudioService while the activity is started and reflects
     * them on screen for this episode only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
                // We've changed state
                final String state = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);

                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev640283.app692965.extra.CURRENT_ITEM");
                boolean isCurrentItemPlaying = false;
                // Counts as this episode only when the player type is 2, the local playlist's
                // current index equals trackIndex, and the broadcast item is the same as that
                // current item.
                if (playerType == 2 && playlist != null && item != null) {
                    isCurrentItemPlaying = (playlist.getCurrentIndex() == trackIndex)
                            && item.isSameAs(playlist.getCurrentItem());
                }

                // For any other player, playlist or item, the screen shows the stopped look: bar
                // at 0, play button visible, current time blinking.
                if (playerType != 2
                        || (playlist == null)
                        || item == null
                        || !isCurrentItemPlaying) {
                    resetProgress();
                    updateButtons(false);
                    startBlink();
                } else {
                    // Enum valueOf throws if STATE is missing or not an exact PlaybackState name,
                    // so the service must send one of the constant names.
                    final AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
                    updateButtons(pbState == AudioService.PlaybackState.Playing);
                    if (pbState == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();
                        startBlink();
                        // The cache status wins when the cache knows the file; PLAYING is only the
                        // fallback for NONE. For example, a DOWNLOADED file keeps its DOWNLOADED
                        // label while playing.
                        setStatusIcon(resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING));
                    } else if (pbState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusIcon(CacheStatus.PAUSED);
                    } else if (pbState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        setStatusIcon(resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED));
                    } else if (pbState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Reaching Playing may change whether jumping to the current track makes
                    // sense, so the goto item is rechecked.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                }
            } else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
                // Our position has changed
                final String file = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
                // Positions for other files are ignored. A matching position moves the bar and is
                // stored as cache progress, so it is restored when the episode is reopened.
                if (isCurrentFile(file)) {
                    final int pos = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatTime(pos));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, pos);
                    }
                }

            } else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do when the now playing text changes

            } else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)) {
                // Our track has changed
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", -1);
                // Follows the service to its new track. loadTrack ignores an index for which the
                // playlist has no item.
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
                // Something happened while playing the file
                if (audioService != null) {
                    setStatusIcon(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts. Every action except LOADED is filtered on the current
     * episode's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
                // AudioCacheService has loaded the specified cache file
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
                // Reacts only to the cache file this screen requests in cacheConnection and saves
                // in onStop.
                if (filename != null && filename.equals("Podcast27183_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // AudioCacheService has started downloading the specified file
                final String fileUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                // A download of another file does not change this screen's menus.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // AudioCacheService has finished downloading the specified file
                final String fileUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();

                    // AUTOPLAY travels from the download request through to this broadcast, so
                    // only downloads started with autoplay start playback here.
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Start playing the file
                        Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusIcon(CacheStatus.PLAYING);
                        if (fileUri != null && audioCacheService != null && playlist != null) {
                            int pos = -1;
                            // isCurrentTrackPlaying ensures audioService is non-null before
                            // getPosition. When this track is not the service's current one, pos
                            // stays -1 and only the status is written, leaving the saved progress
                            // as it was.
                            if (isCurrentTrackPlaying()) {
                                pos = audioService.getPosition();
                            }
                            if (pos != -1) {
                                audioCacheService.setProgressAndStatus(fileUri, pos, CacheStatus.PLAYING);
                            } else {
                                audioCacheService.setStatus(fileUri, CacheStatus.PLAYING);
                            }
                        }
                        // The PLAY intent carries no SEEK_TO extra.
                        playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                        startAudioService(playIntent);
                    } else {
                        // Download only
                        setStatusIcon(CacheStatus.DOWNLOADED);
                        // In the download-only branch the position is kept the same way while the
                        // status becomes DOWNLOADED.
                        if (fileUri != null && audioCacheService != null && playlist != null) {
                            int pos = -1;
                            if (isCurrentTrackPlaying()) {
                                pos = audioService.getPosition();
                            }
                            if (pos != -1) {
                                audioCacheService.setProgressAndStatus(fileUri, pos, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
                // File was deleted from cache
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    // The deleted message stays for 4500 ms. Then the label returns to the live
                    // state: playing or paused from the service, otherwise the file's cache
                    // status. The menus are refreshed after that.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusIcon(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusIcon(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusIcon(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusIcon(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast27183_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download of the file was cancelled
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)
                        && (filename.equals(getCurrentFileUri()))) {
                    // A cancelled download resets the label and updates the menu items, which lets
                    // download be offered again.
                    setStatusIcon(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action)) {
                // An error occurred
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (filename != null && filename.length() > 0
                        && filename.equals(getCurrentFileUri())) {
                    final String errMsg = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                    // A non-empty error text is shown inside the error_message format; otherwise
                    // the generic ERROR label is used.
                    if (errMsg != null && errMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errMsg));
                    } else {
                        setStatusIcon(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the uri in the FILE extra, not FROM_URI.
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    final String strStatus = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATUS");
                    if (strStatus != null) {
                        // valueOf throws on an unknown name, so STATUS must hold an exact
                        // CacheStatus constant name.
                        final CacheStatus status = CacheStatus.valueOf(strStatus);
                        setStatusIcon(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives download progress, cancellation and error broadcasts, again only for the current
     * episode's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Receive progress update on download
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    // Missing extras default to 0. A total of 0 means the size is unknown and
                    // takes the bytes-only branch below.
                    final long progress = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        final String msg = FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(msg);

                        // ProgressBar takes int max and progress, so both byte counts are scaled
                        // with FormatUtils.toProgressUnits before use. The bar hides itself once
                        // progress reaches the total.
                        final int progressKB = FormatUtils.toProgressUnits(progress);
                        final int totalKB = FormatUtils.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);
                            downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Without a known total only the downloaded byte count is shown, and the
                        // progress bar is left as it was.
                        final String msg = FormatUtils.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(msg);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                // A cancelled download hides the bar and refreshes the menus.
                if (filename != null && (filename.length() > 0) && filename.equals(getCurrentFileUri())) {
                    setStatusIcon(CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                // An error shows the message when one is sent, else the ERROR label, and hides the
                // bar.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    final String errMsg = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errMsg));
                    } else {
                        setStatusIcon(CacheStatus.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the blink ticks before the activity goes away.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps the new intent so later getIntent calls in onStart see its TRACK_INDEX. The
        // playlist is replaced only when the manager has one, and the track changes only when the
        // extra is present.
        if (intent != null) {
            // Keep the new intent
            setIntent(intent);
            Playlist activePlaylist = Podcast27183_PlaylistManager.getCurrentPlaylist();
            if (activePlaylist != null) {
                playlist = activePlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Caches the four items so updateMenuItems and onPrepareOptionsMenu can toggle them
        // without the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item is always shown in the toolbar with its icon;
        // otherwise it is removed.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        boolean selected = true;

        switch (itemId) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 means there is none, and the user gets
                // a toast.
                if (playlist != null) {
                    int trackNum = playlist.getCurrentIndex();
                    if (trackNum != -1) {
                        loadTrack(trackNum);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.share:
                // The shared text is the title, then artist, album and date in parentheses where
                // present, then a space and the uri. With no playlist it is the activity title;
                // with a playlist but no item at trackIndex it stays empty.
                String name = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {

                        String track = item2.title;
                        final String artist = item2.artist;
                        final String album = item2.album;
                        final String pubDate = item2.pubDate;

                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // Example: title "Ep", artist "A", album "B" and no date give "Ep (A, B) "
                        // plus the uri. A pubDate that DateParser cannot parse is left out.
                        if (hasArtist || hasAlbum || hasPubDate) {
                            track += " (";
                            if (hasArtist) {
                                track = track + artist;
                                if (hasAlbum) {
                                    track = track + ", " + album;
                                }
                                if (hasPubDate) {
                                    final Date dt = DateParser.parse(pubDate);
                                    if (dt != null) {
                                        track = track + ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                track += album;
                                if (hasPubDate) {
                                    final Date dt = DateParser.parse(pubDate);
                                    if (dt != null) {
                                        track = track + ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                final Date dt = DateParser.parse(pubDate);
                                if (dt != null) {
                                    track += DateUtils.formatDateTime(this, dt.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            track += ")";
                        }
                        track += " ";
                        name = track + item2.uri;
                    }
                } else {
                    name = title;
                }

                // Sends the text to any app that accepts plain-text ACTION_SEND, using the
                // listening_to format.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(sendIntent);
                break;

            case R.id.stop:
                // Same stop behaviour as the context menu entry.
                if (isPlaylistActive()) {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;

            case R.id.download:
                // Downloads without autoplay, falling back to a DOWNLOAD start intent when the
                // cache service is not bound.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;

            case R.id.rewind:
                // Same rewind rules as the context menu entry: service to 0, saved progress reset
                // for the playlist's current item, bar reset only for the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFileUri());
                } else {
                    Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
                    startService(i);
                }
                break;

            default:
                selected = super.onOptionsItemSelected(item);
                break;
        }

        return selected;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Goto is visible only when the service holds this playlist, the playlist has a current
        // index, and that index is not the episode on screen.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download needs a remote, uncached file in a status that allows it. Cancel needs a
        // remote, uncached file that is queued or downloading. Delete needs a remote, cached file.
        // All three are hidden without the gate, the cache service or a playlist.
        if (canDownload && audioCacheService != null && playlist != null) {
            final String fileUri = getCurrentFileUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable = (item != null) && item.isRemote() && !audioCacheService.isCached(fileUri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canStartDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches the playlist only when none is set, so a playlist taken from the service is kept
        // across restarts.
        if (playlist == null) {
            playlist = Podcast27183_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast27183_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored or earlier index wins over the intent extra; the extra is used only when
            // no track has been loaded yet.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    int trackNumber = i.getIntExtra("TRACK_INDEX", -1);
                    if (trackNumber != -1) {
                        loadTrack(trackNumber);
                    }
                }
            }
        }

        // Read on every start, so a mode changed in preferences applies on return to this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, not started. startAudioService starts it when
        // the user first plays something.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            // Start playback service
            Intent ala = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null, getApplicationContext(), AudioService.class);
            ala.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
            bindService(ala, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound once per start. On connection it loads the cache file and
        // refreshes the status.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // Start audio cache service
            Intent acs = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(acs, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so each start registers it exactly once.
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
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // updatePlaybackUi returns without changes while audioService is null. Right after binding
        // it usually is null, so the connection callback runs it again.
        updatePlaybackUi();
    }

    /**
     * Does nothing when the playlist has no item at trackNum, leaving trackIndex unchanged.
     * Otherwise it sets trackIndex and fills the text views, status, saved progress and total
     * time, refreshes the menus, and finally mirrors the service's playback state the same way the
     * STATE_CHANGED branch does.
     */
    private void loadTrack(int trackNum) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackNum);
            if (item != null) {
                trackIndex = trackNum;
                String title = item.title;
                String description = item.description;

                String releaseDate;
                // A parseable pubDate becomes a relative span to now, in abbreviated form and
                // never finer than minutes. An unparseable one is shown as given, and an empty one
                // hides the date view.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    final Date dt = DateParser.parse(item.pubDate);
                    final Date now = new Date();

                    if (dt != null) {
                        releaseDate = DateUtils.getRelativeTimeSpanString(dt.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        releaseDate = item.pubDate;
                    }
                } else {
                    releaseDate = "";
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position text gets a 1-based index: trackIndex 0 in a 12-item playlist
                    // passes 1 and 12 to x_of_y.
                    String posText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(posText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else if (tv != null) {
                    tv.setVisibility(View.GONE);
                }

                tv = (TextView) findViewById(R.id.date_text);
                if (releaseDate != null && releaseDate.length() > 0) {
                    if (tv != null) {
                        tv.setText(releaseDate);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description is replaced by the no_description string, so the view
                    // never keeps the previous episode's text.
                    if (description != null) {
                        tv.setText(description);
                    } else {
                        tv.setText(getString(R.string.no_description));
                    }
                }

                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                TextView artist = (TextView) findViewById(R.id.artist_text);


                final String artistText = "";
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(artistText);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Status and progress come from the cache here, and do nothing when the cache
                // service is not bound yet.
                updateStatusFor(item.uri);
                updateProgressFor(item.uri);

                // Only a positive duration updates the total label and bar maximum, which is
                // duration times 1000. For example, 125 gives a maximum of 125000. A zero duration
                // leaves both as they were.
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoMenu();
                updateMenuItems();

                // Button and status updates from the service run only when it is bound;
                // cacheConnection and audioConnection refresh them later otherwise.
                if (audioService != null) {
                    updateButtons(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();
                        startBlink();
                        setStatusIcon(resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusIcon(CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        setStatusIcon(resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                String subscreen = "Podcast (" + ThemeHelper.getActivityName(this, pageId) + ")";
            }
        }
    }

    /**
     * Recomputes whether goto should be visible and invalidates the options menu only when
     * visibility changed. Broadcasts call this often, so unchanged states cost no menu rebuild.
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null) && trackIndex != -1 && isPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (oldVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Playing shows the pause button and makes a tap on the container pause. Not playing shows the
     * play button and makes a tap start playback.
     */
    private void updateButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lazy lookup; the field is cleared in onStop and reassigned by updatePlaybackUi.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True only when the bound service holds a playlist that matches this one.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Adds that the service's own current index is the episode on screen.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty names never match, so the empty uri returned when no item is loaded cannot
     * match a broadcast.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri());
    }

    /**
     * Prefers the cache's status. It returns defaultStatus when the cache reports NONE or is not
     * bound. For example, NONE with a default of STOPPED yields STOPPED.
     */
    private CacheStatus resolveStatus(String fileUri, CacheStatus defaultStatus) {
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
        if (status == CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    private void pausePlayback() {
        // Acts only for this episode. The cache is marked PAUSED before the PAUSE intent is sent,
        // so the stored status is set even before the service answers.
        if (!(audioService == null || playlist == null) && isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }
            Intent i = new Intent("com.mivorio.dev640283.app692965.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * STOPPED and READY clear the label. Any other status shows its own label, so callers must
     * pass a non-null status.
     */
    private void setStatusIcon(final CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheStatus.STOPPED)
                    || (status == CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Falls back to 0, the start of the file, when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * False without a bound cache service, and false for QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. Every other status, such as NONE, PAUSED, CANCELLED or ERROR, allows a new
     * download. The local canDownload shadows the static field of the same name, which this method
     * does not read.
     */
    private boolean canStartDownload(final String fileUri) {
        boolean canDownload = false;
        if (audioCacheService != null) {
            canDownload = true;
            CacheStatus status = audioCacheService.getStatus(fileUri);
            if (status == CacheStatus.QUEUED
                    || status == CacheStatus.DOWNLOADING
                    || status == CacheStatus.DOWNLOADED
                    || status == CacheStatus.PLAYING) {
                canDownload = false;
            }
        }
        return canDownload;
    }

    /**
     * Unlike canStartDownload, this is false for every status when the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(final String fileUri) {
        boolean canCancel = false;
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileUri);
            if (status == CacheStatus.QUEUED
                    || status == CacheStatus.DOWNLOADING) {
                canCancel = true;
            }
        }
        return canCancel;
    }

    private void updateStatusFor(final String fileUri) {
        if (audioCacheService != null) {
            setStatusIcon(audioCacheService.getStatus(fileUri));
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex, never null.
     */
    private String getCurrentFileUri() {
        final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    private void updateProgressFor(final String fileUri) {
        if (audioCacheService != null) {
            final int seekPos = audioCacheService.getProgress(fileUri);
            // Only a positive saved position moves the bar; zero leaves the bar as it was.
            if (seekPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(FormatUtils.formatTime(seekPos));
                }
            }
        }
    }

    private void setTotalTime(String text) {
        // Both time labels are looked up once and then reused until the activity is destroyed.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Puts the bar at 0 and the label at 0:00 without touching the saved cache progress.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * When the service has this track prepared, the bar takes the service's duration and position
     * and polling starts if it is playing. Otherwise the bar shows the cache's saved position for
     * the item. Nothing happens at all while the service is unbound or the bar is missing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                // The service duration replaces the item.duration-based maximum set in loadTrack
                // once playback is prepared.
                seekBar.setMax(audioService.getDuration());

                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int durationMs = audioService.getDuration();
                if (durationMs > 0) {
                    setTotalTime(FormatUtils.formatTime(durationMs));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-a-second polling; progressRunnable keeps reposting itself
                    // while playback continues.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call, so it always reads the current fields.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the service only when this episode is its current track. The
                    // label and saved progress update in any case, so dragging a stopped episode
                    // sets where startPlayback will begin.
                    if (fromUser && audioService != null) {
                        boolean isCurrentPlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(FormatUtils.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing and this is its current
            // track.
            updateButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the cache to the same file requested on connection, through the bound service or a
        // SAVE_CACHE start intent.
        if (audioCacheService != null) {
            audioCacheService.startSave("Podcast27183_cache.dat");
        } else {
            // Save the current cache to persistent storage
            Intent i = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", "Podcast27183_cache.dat");
            startService(i);
        }
        // Unbinds when either bound or only requested, then resets both flags so onStart binds
        // again.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so they are looked up again after the next start.
        statusText = null;
        seekBar = null;
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void startBlink() {
        // Does nothing until setCurrentTime has found the current time label; starting makes the
        // label visible first.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the playback service and reconciles its playlist with the one on screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // When service yields null the connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();

            if (audioService != null) {
                serviceBound = true;

                updatePlaybackUi();

                if (playlist != null) {
                    Playlist alPlaylist = audioService.getPlaylist();
                    // An empty service playlist gets this one. A matching one replaces the local
                    // copy so both share indexes and state. A different playlist is replaced only
                    // when it is not preparing, playing or paused, so active playback of another
                    // playlist is left alone.
                    if (alPlaylist == null || alPlaylist.size() == 0) {
                        // Copy our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.matches(alPlaylist)) {
                        // Both playlists match, so sync to the active playlist
                        playlist = alPlaylist;
                    } else if (alPlaylist.state != AudioService.PlaybackState.Preparing
                            && alPlaylist.state != AudioService.PlaybackState.Playing
                            && alPlaylist.state != AudioService.PlaybackState.Paused) {
                        // There is an active stopped playlist, so copy our playlist to the active one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // When the paused item is this screen's current item, blinking stops so
                        // the paused time stays steady.
                        boolean isCurrentPlaylist = playlist != null && playlist.getCurrentIndex() == trackIndex;
                        if (isCurrentPlaylist) {
                            if (audioService.state == AudioService.PlaybackState.Paused) {
                                AudioItem item = playlist.getCurrentItem();
                                if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                    stopBlink();
                                }
                            }
                        }
                    }
                } else {
                    Playlist alPlaylist = audioService.getPlaylist();
                    // With no local playlist, the service's playlist is adopted when its player
                    // type is 2 and its class name equals this class's name or the class name
                    // contains its fragment, and its current track is then loaded.
                    if (alPlaylist != null && alPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String searchText = Podcast27183_Episode.this.getClass().getName();
                        if (searchText.equals(alPlaylist.className) || searchText.contains(alPlaylist.classNameFragment)) {
                            playlist = alPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the service after an unexpected disconnect. serviceStartRequested stays set,
            // so onStart does not bind again until onStop has run.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service, asks it to load this screen's cache file, and refreshes status
     * and menus from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();

            // This is marked bound before the null check, so onStop unbinds even when service
            // yielded null.
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.requestCache("Podcast27183_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        if (audioService != null) {
                            boolean isCurrentPlaylist = playlist != null && playlist.matches(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                            // Saved progress is applied only when this episode is not the
                            // service's current track; otherwise the live position from the
                            // service is kept.
                            if (!isCurrentPlaylist) {
                                updateProgressFor(item.uri);
                            }
                        } else {
                            updateProgressFor(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Applies the same download, cancel and delete rules as onPrepareOptionsMenu to the cached
     * items. It invalidates the menu only when a visibility actually changed, and hides all three
     * when the cache service or playlist is missing.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            final String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(fileUri);

            if (downloadItem != null) {
                final boolean wasVisible = downloadItem.isVisible();
                final boolean nowVisible = isDownloadable && canStartDownload(fileUri);
                if (wasVisible != nowVisible) {
                    downloadItem.setVisible(nowVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean wasVisible = cancelDownloadItem.isVisible();
                final boolean nowVisible = isDownloadable && isQueuedOrDownloading(fileUri);
                if (wasVisible != nowVisible) {
                    cancelDownloadItem.setVisible(nowVisible);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                final boolean wasVisible = deleteItem.isVisible();
                final boolean nowVisible = item != null && item.isRemote()
                        && audioCacheService.isCached(getCurrentFileUri());
                if (wasVisible != nowVisible) {
                    deleteItem.setVisible(nowVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    // Toggles the current time display on each tick
    private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until the current time label has been found. blinkOn flips each
            // tick so the label alternates between visible and invisible, and the ticks run from
            // startBlink until stopBlink or onDestroy.
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
}
