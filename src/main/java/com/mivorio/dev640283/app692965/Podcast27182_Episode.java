/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download or
 * delete it. The playlist comes from Podcast27182_PlaylistManager or is taken over from the bound
 * AudioService, and trackIndex picks the episode shown. onStart binds AudioService and
 * AudioCacheService and registers three broadcast receivers. Their connection callbacks and
 * onReceive handlers then keep the seek bar, play/pause buttons, status text and menus in step
 * with playback and download state. onStop saves the cache index, unbinds both services,
 * unregisters the receivers and drops cached view references, so the next onStart rebuilds
 * everything from scratch.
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

/**
 * Detail activity built on the app's toolbar base activity. Nearly every UI update goes through
 * showTrack, refreshPlaybackUi, showStatus and updateMenuItems. The two service references may be
 * null at any moment before connection or after onStop, so each caller checks them first.
 */
public class Podcast27182_Episode extends MivorioActivity {

    /**
     * Cache index file name. The cache service is asked to load it on connect and to save it in
     * onStop, and LOADED broadcasts count only when their FILENAME extra equals it.
     */
    private static final String AUDIO_CACHE_FILENAME = "Podcast27182_cache.dat";
    /**
     * Gates the download entries. While false, onPrepareOptionsMenu hides the download,
     * cancel-download and delete options items, and the context menu leaves out its two download
     * entries.
     */
    private static boolean downloadEnabled = false;
    /**
     * Created on the thread that builds the activity, so delayed runnables posted here run on the
     * UI thread. Only the delayed status revert after a DELETED cache broadcast uses it.
     */
    private final Handler handler = new Handler();   
    /**
     * Gives the cache service's status for filename, or unknownState when the service is unbound
     * or reports NONE. Example: on a Playing event a file with status NONE shows PLAYING, but a
     * file whose status is DOWNLOADED keeps showing DOWNLOADED.
     */
    private final CacheStatus knownCacheState(String filename, CacheStatus unknownState){
    	CacheStatus status = audioCacheService != null? audioCacheService.getStatus(filename): CacheStatus.NONE;
    	return status == CacheStatus.NONE? unknownState: status;
    }
    /**
     * A color of -1 means "take it from the theme": the title color of the themed context named by
     * the toolbar_theme attribute is used. If that attribute resolves to 0, tintColor keeps its
     * previous value, which starts as 0xDFFFFFFF. The chosen color then tints the play/pause icons
     * and the time, status, track and date texts.
     */
    private final void applyToolbarColor(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = color;
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's alpha shape but replaces every opaque pixel with tintColor,
            // so the icon takes on the toolbar's text color.
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }

    }

    // Audio player service fields
    private AudioService audioService;
    /**
     * True only once onServiceConnected has received a non-null service. It goes back to false on
     * disconnect or in onStop.
     */
    private boolean audioBound;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart then does not
     * bind a second time, and onStop still unbinds a connection that is pending.
     */
    private boolean audioBindRequested;
    /**
     * Registered in onStart and unregistered and set to null in onStop, so each start registers
     * exactly one fresh receiver.
     */
    private AudioServiceReceiver audioReceiver;


    // Audio cache service fields
    private AudioCacheService audioCacheService;
    /**
     * Set in onServiceConnected before the null check on the service, and cleared in
     * onServiceDisconnected and onStop.
     */
    private boolean cacheBound;
    /**
     * Same role as audioBindRequested, for the cache service connection.
     */
    private boolean cacheBindRequested;
    // Values from intent
    int podcastCode = -1;
    /**
     * -1 means no episode shown yet. Only showTrack assigns it, and only for an index whose item
     * exists. onSaveInstanceState stores it under "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;
    // Playlist
    private Playlist playlist;
    /**
     * Flipped on every blinkTimer tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Container around the play and pause buttons. updatePlayPauseButtons swaps its click
     * listener, so tapping anywhere on it toggles playback.
     */
    private View buttonsView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu is
     * inflated, so every updater checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean showShareItem = true;
    /**
     * Default action for the play button and the Play context item. It starts as STREAM and is
     * replaced from PodcastPreferences on every onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * One checker shared by every instance. isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last non -1 swatch color received. It paints the controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * ARGB color whose alpha is 0xDF, just under fully opaque. applyToolbarColor overwrites it.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Adds a context menu entry only if its id is not already present, so a branch that would add
     * Pause or Stop twice leaves a single entry.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Runs once per second, posted on the seek bar so it runs on the UI thread. It only moves the
     * bar while the service is playing or paused on this playlist and this track. It posts itself
     * again only while playing, so pausing or stopping ends the loop, and refreshPlaybackUi
     * restarts it.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Is this the current track for the episode?
                boolean currentTrackForEpisode =
                        playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (currentTrackForEpisode) {
                    final int position = audioService.getPosition();
                    // A position of zero or below shows the bar at the start with "0:00". A
                    // positive value is in milliseconds, the same unit as the seek bar's max.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000); // 1000ms = 1 second
                }
            }
        }
    };

    /**
     * Reconciles this activity's playlist with the one the service already holds, then refreshes
     * the UI. Connection callbacks arrive on the main thread, so they can touch views directly.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service that may yield null. In that case
            // nothing is marked bound and the UI is left alone.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            if (audioService != null) {
                audioBound = true;
                refreshPlaybackUi();

                // Four cases. If the service has no playlist, it takes ours. If the playlists
                // match, we adopt the service's instance so both share index and state. If the
                // service's playlist is preparing, playing or paused, it is left alone. Otherwise
                // the service switches to ours. Player type 2 marks playback as driven by this
                // episode screen, and STATE_CHANGED broadcasts are matched against it.
                if (playlist != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // There is no playlist so use this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.matches(servicePlaylist)) {
                        // Same as service playlist
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state == AudioService.PlaybackState.Preparing ||
                            servicePlaylist.state == AudioService.PlaybackState.Playing ||
                            servicePlaylist.state == AudioService.PlaybackState.Paused) {
                        // The current playlist in the service is playing so keep it
                    } else {
                        // The current playlist in the service is not in use so change to this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The goto-current-track item depends on the service's playlist, so the
                    // options menu is rebuilt.
                    supportInvalidateOptionsMenu();

                    // Reset the UI for the current track
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                        final AudioItem track = playlist.getCurrentItem();
                        if (track != null && track.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                } else {
                    // Use the playlist from the service if it is the same as for this activity
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist of our own, the service's playlist is adopted only if it
                    // was started by this player type and its className equals this class, or its
                    // classNameFragment is contained in this class's name. showTrack then displays
                    // the service's current index.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        final String classNameFragment = getClass().getName();
                        if (classNameFragment.equals(servicePlaylist.className) ||
                                classNameFragment.contains(servicePlaylist.classNameFragment)) {
                            // The playlist in the service is the same as for this activity so use it
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the cache index and then shows the cached status for the episode on screen. The saved
     * progress is applied only when the service is not already on this track, because otherwise
     * refreshPlaybackUi and seekUpdater supply the live position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Asks the service to load the index file named by AUDIO_CACHE_FILENAME. The
                // LOADED broadcast for that name later triggers another menu refresh.
                audioCacheService.requestCache(AUDIO_CACHE_FILENAME);
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean updatedTimeFromAudioService =
                                audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!updatedTimeFromAudioService) {
                            updateSavedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        // Both fields are cleared so every later cache call falls back to intents or to the
        // no-cache branches.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Starts playback in the user's default mode (stream or download) from the preferences read in
     * onStart.
     */
    private class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Single shared instance, so updatePlayPauseButtons can swap listeners without creating new
     * objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Always calls startService, so the service keeps running after this activity unbinds in
     * onStop. It binds only when not already bound. When bound, onServiceConnected will not fire
     * again, so the UI is refreshed directly instead.
     */
    private void startAndBindAudio(Intent startIntent) {
        // Start audio service
        startService(startIntent);
        if (!audioBound) {
            audioBindRequested = true;
            final int flags = Context.BIND_AUTO_CREATE;
            bindService(startIntent, audioConnection, flags);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * STOPPED and READY clear the text. Every other status shows its own label. The view is looked
     * up again when needed because onStop sets statusText to null.
     */
    private void showStatus(final CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Nothing happens unless trackIndex is valid in the playlist. Local or asset items play at
     * once. Live streams and items that are neither local, asset nor remote are ignored. Remote
     * items need the cache service: a cached copy plays, STREAM mode streams, and any other mode
     * queues a download. Example: a remote, uncached episode with a non-stream mode and status
     * PAUSED passes isDownloadable, so a download is queued.
     */
    private void startPlayback(final PlaybackMode playbackMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets our playlist before the PLAY intent is sent, so the TRACK_INDEX
                // extra refers to this playlist. The auto-start flag is set too.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocal() || currentItem.isAsset()) {
                    final Intent startIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    startIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar stands, in milliseconds, and that
                    // position is also saved as the file's progress so it survives restarts.
                    final int seekTo = getSeekPosition();
                    startIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.uri, seekTo);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startAndBindAudio(startIntent);
                } else if (currentItem.type.isLiveStream() || !currentItem.isRemote()) {
                    // Nothing to do
                } else {
                    // Every remote branch below reads cache status, so without a bound cache
                    // service the user gets a toast and nothing starts.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (audioCacheService.isCached(currentItem.uri)) {
                        final Intent startIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                        final int seekTo = getSeekPosition();
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(currentItem.uri, seekTo);
                        // If the service is already streaming this same file, the status says
                        // STREAMING rather than PLAYING, because the cached copy is not what is
                        // playing yet.
                        if (audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) {
                            // Already playing as a stream
                            showStatus(CacheStatus.STREAMING);
                        } else {
                            showStatus(CacheStatus.PLAYING);
                        }
                        startAndBindAudio(startIntent);
                    } else if (playbackMode == PlaybackMode.STREAM) {// Stream
                        final Intent startIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                        final int seekTo = getSeekPosition();
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(currentItem.uri, seekTo);
                        if (audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingLocal()) {
                            // Already playing from the cache
                            showStatus(CacheStatus.PLAYING);
                        } else {
                            showStatus(CacheStatus.STREAMING);
                        }
                        startAndBindAudio(startIntent);
                    } else if (isDownloadable(currentItem.uri)) {
                        final String filename = currentItem.uri;
                        if (filename != null && filename.length() > 0) {
                            // Downloads need external storage. Otherwise the user sees a toast and
                            // no progress is saved.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                // Same arguments as the download-and-play context item, whose
                                // fallback intent sets AUTOPLAY to true. A false return means the
                                // cache service did not queue the download.
                                final boolean queued = audioCacheService.download(filename, false, true);
                                if (!queued) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the container's click at the matching action.
     * Views are looked up lazily because this can run before onCreate has stored them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false with no cache service. Besides the statuses named in the comment below,
     * PLAYING is also excluded. NONE, STREAMING, PAUSED, ERROR and the other statuses return true.
     */
    private boolean isDownloadable(final String file) {
        // Always available as a download option except during downloading, or when already downloaded
        final CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(file) : CacheStatus.NONE;
        return audioCacheService != null && status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    /**
     * Displays the item at index and makes it the current episode. When getItem yields null,
     * nothing changes, trackIndex included. It also reapplies cache status, saved progress,
     * duration, menus and the service's playback state, so it serves as the full redraw for a
     * track switch.
     */
    private void showTrack(final int index) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                final String trackTitle = item.title;
                final String description = item.description;
                String formattedDate = "";
                // A parseable date becomes a relative span measured from now, with minutes as the
                // smallest unit. A date DateParser cannot read is shown as its raw string, and an
                // empty one hides the date view.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    final Date itemPubDate = DateParser.parse(item.pubDate);
                    final Date now = new Date();
                    if (itemPubDate != null) {
                        formattedDate =
                                DateUtils.getRelativeTimeSpanString(itemPubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        formattedDate = item.pubDate;
                    }
                }
                final TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle);
                }
                final String trackPosition;
                final TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown 1-based: index 0 in a 12-item playlist passes 1 and 12
                    // to the x_of_y string.
                    trackPosition = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackPosition);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                final TextView dateView = (TextView) findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(formattedDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                final TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }
                // Hide artist info
                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistView = (TextView) findViewById(R.id.artist_text);
                final String artistText = "";
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Show cache status
                updateCacheStatus(item.uri);
                // Show saved progress
                updateSavedProgress(item.uri);
                // If time is known then show that as the duration
                if (item.duration > 0) {
                    // formatDuration takes whole seconds from the item, while formatTime elsewhere
                    // takes milliseconds from the seek bar or service.
                    setTotalTime(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        // Example: a 1800-second episode sets the max to 1,800,000, matching the
                        // millisecond positions reported by the service.
                        seekBar.setMax(item.duration * 1000); // duration is in seconds, seekbar in milliseconds
                    }
                }
                // Update Go to... menu item
                updateGotoMenuItem();
                // Update the menu items
                updateMenuItems();
                // Set playing state from the audio service
                if (audioService != null) {
                    // Reads the service's overall state, whatever track it is on, and applies the
                    // same state-to-UI mapping as the STATE_CHANGED handler in
                    // AudioServiceReceiver.
                    updatePlayPauseButtons(audioService.isPlaying());

                    final AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlink();
                        showStatus(knownCacheState(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        showStatus(CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // A stopped service rewinds the bar to 0:00 and the time text starts
                        // blinking.
                        resetProgress();
                        startBlink();
                        showStatus(knownCacheState(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, "Buffering..." is shown only for a remote file with no
                        // cached copy. If the cache service is unbound, the file counts as not
                        // cached.
                        startBlink();
                        // If not cached then display 'Buffering...'
                        if (playlist != null) {
                            final AudioItem playingItem = playlist.getItem(trackIndex);
                            if (playingItem != null && playingItem.isRemote()) {
                                final boolean cached = audioCacheService != null && audioCacheService.isCached(playingItem.uri);
                                if (!cached) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                // Title for analytics
                final String episodeTitle = getActivityTitleForAnalytics();
                final String episodeInfo = "Podcast (" + ThemeHelper.getActivityName(this, podcastCode) + ")";
            }
        }
    }

    /**
     * True whenever the service holds a matching playlist, whatever track it is on. Contrast
     * isCurrentPlaying, which also requires the same track.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * QUEUED and DOWNLOADING are the only statuses that make a download cancellable. With no cache
     * service the status counts as NONE, so the result is false.
     */
    private boolean isQueuedOrDownloading(final String filename) {
        final CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheStatus.NONE;
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Despite its name, this does not require the service to be playing. It is true while paused
     * or stopped too, as long as the service's playlist and track index match this episode.
     */
    private boolean isCurrentPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty names never match, even when no episode is shown and getCurrentFile returns an
     * empty string.
     */
    private boolean isCurrentFile(final String filename) {
        return filename != null && filename.length() > 0 &&
                filename.equals(getCurrentFile());
    }

    /**
     * Acts only when the service is on this exact track. The cache status is set to PAUSED before
     * the PAUSE intent is sent. Buttons and blink change later, when the service's STATE_CHANGED
     * broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void showStatusText(final String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Milliseconds from the start of the track. Returns 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Leaves the status text untouched while the cache service is unbound.
     */
    private void updateCacheStatus(final String file) {
        if (audioCacheService != null) {
            final CacheStatus status = audioCacheService.getStatus(file);
            showStatus(status);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
     * compare broadcast file names against this value.
     */
    private String getCurrentFile() {
        final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Only a positive saved value moves the bar. A saved progress of 0 leaves the bar and time
     * text as they are.
     */
    private void updateSavedProgress(final String file) {
        if (audioCacheService != null) {
            final int savedProgress = audioCacheService.getProgress(file);
            if (savedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedProgress);
                setCurrentTime(FormatUtils.formatTime(savedProgress));
            }
        }
    }

    /**
     * Visible only when the service is playing from this playlist and its current index differs
     * from the episode shown. The menu is invalidated only when the visibility actually flips.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            final boolean isVisible = gotoTrackItem.isVisible();
            final boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looked up lazily. Unlike seekBar and statusText, timeTotal is not reset in onStop.
     */
    private void setTotalTime(final String timeString) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeString);
        }
    }

    /**
     * Re-finds the seek bar after onStop has set it to null. Callers then use the seekBar field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Recomputes three item visibilities and invalidates the menu once, only if any of them
     * changed. Example: a remote, uncached file with status DOWNLOADING hides Download
     * (isDownloadable is false), shows Cancel and hides Delete.
     */
    private void updateMenuItems() {
        boolean changed = false;

        // Download and cancel apply only to remote items not yet cached. Delete applies only to
        // remote items that are cached.
        if (audioCacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            // Menu items
            // Download menu item
            final boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                final boolean isVisible = downloadItem.isVisible();
                final boolean shouldBeVisible = downloadable && isDownloadable(currentFile);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            // Cancel download menu item
            if (cancelDownloadItem != null) {
                final boolean isVisible = cancelDownloadItem.isVisible();
                final boolean shouldBeVisible =
                        downloadable && isQueuedOrDownloading(currentFile);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            // Delete menu item
            if (deleteItem != null) {
                final boolean isVisible = deleteItem.isVisible();
                final boolean shouldBeVisible =
                        item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        } else {
            // Cache service not available or no playlist so no download, cancel download or delete menu items
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(final String timeString) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeString);
        }
    }

    /**
     * Returns the bar to zero and the time text to 0:00. The total time is left untouched.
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
     * Always fetches the seek bar again. If the service is prepared on this track, it shows the
     * live position and duration and restarts the one-second updater while playing. Otherwise it
     * shows the cached saved progress. The change listener is installed again on every call, and
     * the buttons show pause only when this track is playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                // Is this the current track for the episode?
                boolean currentTrackForEpisode =
                        playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (audioService.isPrepared() && currentTrackForEpisode) {
                    // The max is set before the progress because SeekBar clamps progress to the
                    // current max. A position beyond an old, shorter max would otherwise be cut
                    // short.
                    seekBar.setMax(audioService.getDuration());
                    final int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Show total time
                    final int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTime(FormatUtils.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000); // 1000ms = 1 second
                    }
                } else {
                    // Not the live track, so the bar shows the last position saved in the cache
                    // for this episode.
                    final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioCacheService != null && item != null) {
                        final int savedProgress = audioCacheService.getProgress(item.uri);
                        if (savedProgress > 0) {
                            seekBar.setProgress(savedProgress);
                            setCurrentTime(FormatUtils.formatTime(savedProgress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // With no cache service or no item, only the bar is reset. The time text
                        // keeps its last value.
                        seekBar.setProgress(0);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags count. The service seeks only when it is on this track, but
                    // the progress is always saved to the cache so a later play starts there
                    // through getSeekPosition.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Is this the current track for the episode?
                            boolean currentTrackForEpisode =
                                    playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                            if (currentTrackForEpisode) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here. Pause is shown only when it is playing and is on
                // this episode.
                updatePlayPauseButtons(audioService.isPlaying() && currentTrackForEpisode);
            }
        }
    }

    /**
     * Handles playback broadcasts from AudioService: state changes, position updates, track
     * changes and errors. Now-playing text changes are received but not acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev640283.app692965.extra.CURRENT_ITEM");
                // Acts only on events for player type 2 whose current item is the episode shown.
                // Any other state event, including one from another player or another track,
                // leaves this screen looking stopped and blinking.
                if (playerType == 2 && playlist != null && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {
                    // Only make UI changes if they correspond to this view
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlink();
                        showStatus(knownCacheState(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        showStatus(CacheStatus.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        showStatus(knownCacheState(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        // If not cached then display 'Buffering...'
                        if (playlist != null) {
                            final AudioItem playingItem = playlist.getItem(trackIndex);
                            if (playingItem != null && playingItem.isRemote()) {
                                final boolean cached = audioCacheService != null && audioCacheService.isCached(playingItem.uri);
                                if (!cached) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The goto item is refreshed only when playback starts. Paused or stopped
                    // events leave its visibility as it was.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for this file move the bar and are also saved as progress, so
                // the saved position tracks playback even without seekUpdater.
                final String file = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)) {
                // A changed index redraws the screen for the new track. A broadcast without the
                // extra gives -1, which showTrack handles like any index with no item.
                final int trackNumber = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", -1);
                if (trackNumber != trackIndex) {
                    showTrack(trackNumber);
                }
            } else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
                // Error status is shown only while bound to the service.
                if (audioService != null) {
                    showStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Stops the timer. The time text keeps whatever visibility the last tick left it with.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Does nothing until timeCurrent has been looked up through setCurrentTime. Starting makes the
     * text visible at once, before the first toggle.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    // Blink current time
    private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
        // On each PeriodicTask tick, the text is shown when blinkVisible is true and hidden when
        // false, then the flag flips. Two ticks make one full blink.
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Registered in onStart and unregistered and set to null in onStop.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Reacts to file downloader broadcasts whose FROM_URI equals the file on screen, so progress
     * for other episodes is ignored. Progress, cancel and error update the status line, the
     * progress bar and the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final long bytesDownloaded = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.PROGRESS_BYTES", 0l);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.TOTAL_BYTES", 0l);
                    // With a known total, the text shows "x of y" and the bar fills. Without one,
                    // only the size so far is shown and the bar is not touched. Both byte counts
                    // go through toProgressUnits so they share the same scale as the bar's int
                    // range.
                    if (totalBytes > 0) {
                        showStatusText(FormatUtils.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progress = FormatUtils.toProgressUnits(bytesDownloaded);
                        final int maxProgress = FormatUtils.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max, so a finished
                            // download leaves no bar behind.
                            downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusText(FormatUtils.formatSize(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Clear progress/error
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                // A cancelled download clears the progress bar and shows CANCELLED in the status
                // line.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    showStatus(CacheStatus.CANCELLED);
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
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside error_message.
                    // Otherwise the generic ERROR label is shown.
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheStatus.ERROR);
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

    /**
     * Looked up lazily on first use by whichever receiver needs it.
     */
    private ProgressBar downloadProgress;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Reacts to cache service broadcasts. LOADED is matched on the index file name, and every
     * other action on FROM_URI or FILE against the file on screen. It keeps the status, progress
     * bar and menus in step, and can start playback once a download finishes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
                // Only loads of this screen's index file count.
                if (filename != null && filename.equals(AUDIO_CACHE_FILENAME)) {
                    // Update menu item status for cache management
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Clear progress bar
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                // Reached for both a fresh download and a file already in the cache. The bar is
                // hidden and the menus refreshed. With AUTOPLAY set, the file is marked PLAYING
                // and playback starts; otherwise it is marked DOWNLOADED.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                    if (autoplay) {
                        Intent startIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        showStatus(CacheStatus.PLAYING);
                        if (filename != null && audioCacheService != null && playlist != null) {
                            // Remember playing, with the current position if known
                            final int position = isCurrentPlaying() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(filename, position, CacheStatus.PLAYING);
                            } else {
                                audioCacheService.setStatus(filename, CacheStatus.PLAYING);
                            }
                        }
                        // Unlike startPlayback, this intent carries no SEEK_TO extra, so where
                        // playback resumes is left to the service.
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
                        startAndBindAudio(startIntent);
                    } else {
                        showStatus(CacheStatus.DOWNLOADED);
                        if (filename != null && audioCacheService != null && playlist != null) {
                            // Remember downloaded, with the current position if known
                            final int position = isCurrentPlaying() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(filename, position, CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(filename, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    // The "deleted" text is temporary. After a delay, the status reverts to
                    // playing or paused if the service is in one of those states, otherwise to the
                    // file's cache status.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // 4500 ms, so the deletion notice stays for 4.5 seconds before the real
                        // status returns. The runnable runs on the UI thread through handler.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Revert
                                if (Podcast27182_Episode.this.audioService != null) {
                                    if (Podcast27182_Episode.this.audioService.isPlaying()) {
                                        showStatus(CacheStatus.PLAYING);
                                    } else if (Podcast27182_Episode.this.audioService.isPaused()) {
                                        showStatus(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    showStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500l);
                    }
                    Toast.makeText(Podcast27182_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                            .show();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Clear progress/error
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                // A cancelled cache download shows CANCELLED and refreshes the menus. It does not
                // touch the progress bar.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    showStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes for the file on screen are shown and the menus refreshed. The
                // STATUS extra must be a CacheStatus constant name, because it goes through
                // valueOf.
                final String file = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String statusName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATUS");
                    if (statusName != null) {
                        final CacheStatus cacheStatus = CacheStatus.valueOf(statusName);
                        showStatus(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles ids 11 to 19 added by onCreateContextMenu: download and play, download, cancel,
     * stream, play in the default mode, pause, stop, rewind and delete. Without a cache service,
     * download and delete are sent as intents to AudioCacheService, while cancel does nothing.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
        case 11:
            if (audioCacheService != null) {
                // Same call as the options Download item except for the third argument, which
                // matches this case's fallback AUTOPLAY extra of true.
                audioCacheService.download(getCurrentFile(), false, true);
            } else {
                Intent startIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                startIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
                startService(startIntent);
            }
            final String caption = getActivityTitleForAnalytics();
            return true;

        case 12:
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFile(), false, false);
            } else {
                Intent startIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                startIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                startService(startIntent);
            }
            return true;

        case 13:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;

        case 14:
            // Forces streaming whatever the preferred playMode, unlike case 15.
            startPlayback(PlaybackMode.STREAM);
            final String caption2 = getActivityTitleForAnalytics();
            return true;

        case 15:
            startPlayback(playMode);
            final String caption4 = getActivityTitleForAnalytics();
            return true;

        case 16:
            // pausePlayback repeats this check. The outer test only skips work when this track is
            // not the service's.
            if (isCurrentPlaying()) {
                pausePlayback();
            }
            return true;

        case 17:
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case 18:
            if (isPlayingThisPlaylist()) {
                // Rewinds the service and clears the saved progress of the service's current item,
                // which may not be the episode shown. The visible bar resets only when it is.
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;
            
        case 19:
            if (audioCacheService != null) {
                audioCacheService.delete(getCurrentFile());
            } else {
                Intent startIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                startService(startIntent);
            }
            return true;
            
        }
        return super.onContextItemSelected(item);
    }
    /**
     * finish is called before super handles back navigation.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Wires the play and pause buttons to their click listeners and registers them, and the
     * container, for long-press context menus. It also restores trackIndex, loads the banner and
     * applies the theme tint. The playlist itself is fetched in onStart, which then shows the
     * restored track.
     */
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast27182_activity_title);

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Get the podcast code by which the podcast can be identified
        if (podcastCode == -1) {
            // Looks up this activity's index under its own class name. The result feeds the
            // activity-name label in showTrack.
            podcastCode = ThemeHelper.getActivityIndex(this, "com.mivorio.dev640283.app692965.Podcast27182");
        }

        if (savedInstanceState != null) {
            // A saved "Track" value lets onStart show the same episode after recreation instead of
            // reading TRACK_INDEX from the intent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Retrieve arguments
        if (playlist != null && trackIndex == -1) {
        	Intent latestIntent = getIntent();
            if (latestIntent != null) {
                final int newTrackIndex = latestIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27182_PlaylistManager.getPlaylist();
	            showTrack(newTrackIndex);
            }
        	
        }

        // Places the banner ad in contentAdLayout.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set volume control to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor for the theme's toolbar title color until a swatch arrives
        // through onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Built on each long press from the current state. For a remote, uncached file it offers
     * download entries when downloadEnabled is set, plus cancel, stream, pause and stop. Otherwise
     * it offers play, pause and stop. Rewind is added when the bar is past zero and Delete when
     * the file is cached. Nothing is added without a cache service or playlist.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Menu items
                // Download menu item
                final boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile());
                if (downloadable) {
                    // Download now and play menu item if the file is downloadable and not downloaded
                    if (downloadEnabled && isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                        // Download now menu item if the file is downloadable and not downloaded
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    // Cancel download menu item
                    final boolean cancellable = isQueuedOrDownloading(getCurrentFile());
                    if (cancellable) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    final CacheStatus status2 =
                            audioCacheService != null ? audioCacheService.getStatus(getCurrentFile()) : CacheStatus.NONE;
                    if (audioCacheService != null &&
                            status2 != CacheStatus.STREAMING &&
                            status2 != CacheStatus.DOWNLOADING &&
                            status2 != CacheStatus.DOWNLOADED &&
                            status2 != CacheStatus.PLAYING &&
                            status2 != CacheStatus.PAUSED) {
                        // Stream menu item
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause menu item
                    if (audioService != null && isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop menu item
                    if (audioService != null && isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Play menu item
                    if (audioService != null) {
                        // Play appears unless the service is already playing this very episode.
                        // Paused and other tracks both qualify.
                        if (!isCurrentPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        // Pause
                        if (audioService != null && isCurrentPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        // Stop menu item
                        if (audioService != null && isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentPlaying() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Go to start menu item
                final boolean follow = seekBar != null && seekBar.getProgress() > 0;
                if (follow) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any cached copy, whether or not it is playing.
                if (audioCacheService.isCached(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel-download and delete items so later updates
     * can toggle them without a Menu at hand. Their real visibility is settled each time in
     * onPrepareOptionsMenu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // Inflate default menu from xml
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoTrackItem = menu.findItem(R.id.goto_current_track); 
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Share
        if (showShareItem) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Hands the inflater and menu to the base activity's three-argument overload, passing
        // true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Stops the blink timer so its runnable no longer toggles the time view after the activity is
     * gone.
     */
    protected void onDestroy() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * The activity is reused for a new launch intent. The playlist is replaced only if the manager
     * has one, and the screen switches only when the intent names a track.
     */
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist newPlaylist = Podcast27182_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            final int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) {
                showTrack(newTrack);
            }
        }
    }

    /**
     * Share builds "Title (artist, album, date) uri" from whatever is present, wrapped in
     * listening_to. Example: artist "A", no album, parseable date D gives "Title (A, D) uri". With
     * no playlist, only the window title is shared. With a playlist but no item, the message stays
     * empty.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Without a playlist the message is the activity's title. With a playlist but no
                // item at trackIndex it stays empty.
                String message = "";
                String trackTitle = this.getTitle().toString();
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        trackTitle = item.title;
                        final String artist = item.artist;
                        final String album = item.album;
                        final String pubDate = item.pubDate;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasPubDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasPubDate) {
                                    final Date pub = DateParser.parse(pubDate);
                                    if (pub != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pub.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasPubDate) {
                                    final Date pub = DateParser.parse(pubDate);
                                    if (pub != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pub.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                final Date pub = DateParser.parse(pubDate);
                                if (pub != null) {
                                    trackTitle += DateUtils.formatDateTime(this, pub.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        // Separates the title block from the episode URI appended next.
                        trackTitle += " ";
                        message = trackTitle + item.uri;
                    }
                } else {
                    message = trackTitle;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(shareIntent);

                return true;

            case R.id.stop:
                // Sends STOP only when the service holds this playlist, whatever track it is on.
                if (isPlayingThisPlaylist()) {
                    final Intent stopIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false, false);
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                    startIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;
                
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
                
            // Shows the playlist's current index. -1 means the playlist has no current track, so
            // the user gets a toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            
            // Same steps as the rewind context item.
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
                
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFile());
                } else {
                    Intent startIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFile());
                    startService(startIntent);
                }
                return true;

        }
        return super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs before each menu display and overrides whatever updateMenuItems last set. The goto item
     * needs the same playlist, a current index other than -1 and a track other than the one shown.
     * The three download-related items show only when downloadEnabled is set and a cache service
     * and playlist are present.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            // Menu items
            // Download menu item
            final boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentFile));
            }
            // Cancel download menu item
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }
            // Delete menu item
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            // Cache service not available or no playlist so no download, cancel download or delete menu items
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

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * trackIndex is saved under the "Track" key that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and shows the saved or requested track, then reads the default play mode.
     * It binds both services unless already bound or requested, registers each receiver that is
     * currently null, and finally refreshes the playback UI from whatever state is known.
     */
    protected void onStart() {

        super.onStart();
        if (playlist == null) {
        	// Restore the view state from the playlist in the PlaylistManager
            playlist = Podcast27182_PlaylistManager.getPlaylist();
            playlist = Podcast27182_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            // A restored or already shown index takes priority over the intent's TRACK_INDEX.
            if (trackIndex != -1){
                showTrack(trackIndex);
            } else {
                // Retrieve arguments
                final Intent latestIntent = getIntent();
                if (latestIntent != null) {
                    // This local variable shadows the field. showTrack assigns the field itself
                    // when the item exists.
                    final int trackIndex = latestIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Get default mode for playback
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Audio player Service
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // bindService does not trigger onStartCommand, so this START intent reaches the
            // service only through its onBind intent and does not leave it started.
            // startAndBindAudio is what starts it.
            final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed, so audioConnection fires even when
            // nothing is playing.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Audio cache Service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Audio service receiver
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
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
        // Downloader Service receiver
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        // Cache Service receiver
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * The cache index is saved first, because audioCacheService is set to null a few steps later.
     * Then both services are unbound and the three receivers unregistered. statusText and seekBar
     * are set to null so the lazy lookups find fresh views after the next start.
     */
    protected void onStop() {
        super.onStop();
        if (audioCacheService != null) {
            audioCacheService.startSave(AUDIO_CACHE_FILENAME);
        } else {
            final Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", AUDIO_CACHE_FILENAME);
            startService(intent);
        }

        // Unbinds whenever a bind was requested, even if the connection has not arrived yet, so no
        // connection is left behind.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the backgrounds keep their layout colors. The text tint is
        // still applied, and a textColor of -1 falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_episode_main, the layout that holds every view id looked up in this
        // class.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Activity title for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the same fixed string used for the toolbar title in onCreate, whatever episode
        // is shown.
        String episodeTitle = getString(R.string.Podcast27182_activity_title);
        return episodeTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed category label reported for every instance of this screen.
        return "Podcast Episode";
    }
}
