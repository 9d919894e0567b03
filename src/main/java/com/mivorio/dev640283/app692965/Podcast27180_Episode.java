/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel or delete it. Playback is handled by a bound AudioService and offline copies by a bound
 * AudioCacheService. onStart fetches the playlist, shows the chosen track, binds both services and
 * registers three broadcast receivers; onStop saves the cache, then unbinds and unregisters them.
 * Receivers act only on broadcasts whose URI matches the shown track, and update the status text,
 * seek bar, play/pause buttons and menu items. The shown item is trackIndex, and "in sync" means
 * the service holds this playlist with its currentTrackIndex equal to trackIndex.
 */
package com.mivorio.dev640283.app692965;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

public class Podcast27180_Episode extends MivorioActivity {

	/**
	 * Set by onStart, onNewIntent or a service connection, and replaced by the service's own
	 * instance when both match; nearly every method null-checks it because it may still be null
	 * when callbacks arrive.
	 */
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate resolves it through ThemeHelper.
	 */
	int sectionId = -1;
	/**
	 * Index of the shown item; -1 means nothing is shown yet. Only showTrack (after finding an
	 * item) and state restore assign it, and it is saved under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When true the share item is pinned to the toolbar, otherwise it is removed from the options
	 * menu.
	 */
	private boolean shareVisible = true;
	/**
	 * Gates the Download entries in both the context menu and onPrepareOptionsMenu; while false
	 * those entries are hidden.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Header color from the toolbar swatch, applied to the controls strip and episode header.
	 */
	private int toolbarColor;
	/**
	 * The view fields below are looked up lazily with findViewById; statusText and seekBar are
	 * cleared in onStop so they are found again afterwards.
	 */
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private ProgressBar downloadProgress;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play/pause icons and the text views; replaced by applyAccentColor.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Bound audio service, or null before connection and after onStop or a disconnect.
	 */
	private AudioService audioService;
	private boolean audioBound;
	/**
	 * Set before bindService so a later onStart does not bind twice while the connection is
	 * pending; onStop unbinds when either this or audioBound is set.
	 */
	private boolean audioBindRequested;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Same pending-bind guard as audioBindRequested, for the cache service.
	 */
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Reloaded from preferences in each onStart; decides whether a remote, uncached episode
	 * streams or downloads first.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Menu items held from onCreateOptionsMenu; they stay null until the menu is inflated, so
	 * every updater checks them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Flipped on each blink tick to alternate the current-time text.
	 */
	private boolean blinkVisible;

	/**
	 * Starts the shown track in the preferred playback mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			playCurrentTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Kept as single instances so updateControls can swap the buttons area's click listener
	 * between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		int resourceId = R.string.Podcast27180_activity_title;

		return getString(resourceId);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	 * Checks with the shared static checker whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A headerColor of -1 leaves the backgrounds unchanged; a textColor of -1 makes
	 * applyAccentColor fall back to the theme's title color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int headerColor, final int textColor) {
		if (headerColor != -1) {
			toolbarColor = headerColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(textColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. Download actions go straight to the
	 * cache service when it is bound, otherwise they are sent as intents so the service starts and
	 * handles them itself.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Download and play: AUTOPLAY true travels with the request, and the cache receiver starts
		// playback when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries it back.
		case 11:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, true);
			} else {
				final Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			return true;
		// Download only, with AUTOPLAY false, so a finished download just records DOWNLOADED.
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				final Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Cancelling needs the bound service; there is no intent fallback, so the choice does
		// nothing while unbound.
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		// Streams even when the saved preference is download-first.
		case 14:
			playCurrentTrack(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 15:
			playCurrentTrack(playbackMode);
			getActivityTitleForAnalytics();
			return true;
		// Pauses only when the service is on this exact track, so it cannot pause a different
		// episode.
		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		// STOP is sent only when the service holds this playlist.
		case 17:
			if (isPlaylistLoadedInService()) {
				final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Rewind seeks the service to 0 and stores 0 as the saved position for the playlist's
		// current item, which is the service's track. The shown seek bar is reset only when that
		// track is the shown one.
		case 18:
			if (isPlaylistLoadedInService()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Deleting the cached file is confirmed later by a DELETED broadcast that updates the
		// status and menu.
		case 19:
			if (audioCacheService != null) {
				audioCacheService.delete(getCurrentUri());
			} else {
				final Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Looks up the control views once and registers the play, pause and buttons views for the
	 * context menu, so a long press on any of them opens the audio actions.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast27180_activity_title);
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
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		if (sectionId == -1) {
			sectionId = ThemeHelper.getActivityIndex(this, "com.mivorio.dev640283.app692965.Podcast27180");
		}
		// The restored index is shown by onStart once the playlist is fetched, because onStart
		// calls showTrack whenever trackIndex is not -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// With no restored index the TRACK_INDEX extra of the launching intent picks the episode.
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27180_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
		// 3 is the music stream, so the hardware volume keys adjust playback volume while this
		// screen is in front.
		setVolumeControlStream(3);
		// -1 tells applyAccentColor to read the color from the toolbar theme.
		applyAccentColor(-1);
	}

	/**
	 * Built fresh on every long press from the current cache and playback state; it is filled only
	 * when the cache service is bound and a playlist exists, otherwise it holds just the header
	 * title.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		final CacheItem.CacheStatus status;
		// Remote episodes with no cached copy offer download, cancel and stream actions; local or
		// cached ones fall to the else branch, which offers plain Play.
		if (audioCacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService
					.isCached(getCurrentUri())) {
				if (downloadEnabled && isDownloadable(getCurrentUri())) {
					addContextItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addContextItem(menu, 12, R.string.audio_context_menu_download);
				}
				// Cancel appears while the URI is QUEUED or DOWNLOADING.
				if (isQueued(getCurrentUri())) {
					addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				final String uri = getCurrentUri();
				// Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED, so for example a NONE status allows it.
				boolean canStream = false;
				if (audioCacheService != null) {
					status = audioCacheService.getStatus(uri);
					if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
						if (status != CacheItem.CacheStatus.PAUSED) {
							canStream = true;
						}
					}
				}
				if (canStream) {
					addContextItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// Pause and Stop appear only when the service is on this track; Stop also covers
				// the paused case.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addContextItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addContextItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With a bound audio service, Play is offered unless this very track is playing.
				if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addContextItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addContextItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addContextItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addContextItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			// Rewind is offered only once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentUri())) {
				addContextItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the download, cancel, delete and goto items so later state changes can
	 * toggle them without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareVisible) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called when the activity is reused for a new episode. setIntent makes later getIntent calls
	 * in onStart see the new TRACK_INDEX, and the old playlist is kept if the manager returns
	 * none.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist currentPlaylist = Podcast27180_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			// An index of -1 leaves the currently shown track in place.
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	/**
	 * Handles the toolbar and overflow actions; download, delete, cancel, rewind and stop follow
	 * the same routes as the matching context-menu ids.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.delete(getCurrentUri());
			} else {
				final Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				final Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Jumps the screen to the track the playlist marks as current, or explains with a toast
		// why it cannot.
		case R.id.goto_current_track:
			if (playlist != null) {
				final int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.rewind:
			if (isPlaylistLoadedInService()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Builds share text as title, then any of artist, album and date in parentheses, then the
		// track URI. For example title "Ep 5" with album "Show" and no artist or date gives "Ep 5
		// (Show) " followed by the URI; with no optional fields it is "Ep 5 " plus the URI.
		case R.id.share: {
			String titleForSharing = "";
			final String toolbarTitle = getTitle().toString();
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					final String trackTitle = trackItem.title;
					final String trackArtist = trackItem.artist;
					final String trackAlbum = trackItem.album;
					final String trackDate = trackItem.pubDate;
					final boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
					final boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
					final boolean hasDate = (trackDate != null) && (trackDate.length() > 0);
					// Separators depend on which fields came first: the album and date take a
					// leading comma only when something precedes them inside the parentheses.
					if (hasArtist || hasAlbum || hasDate) {
						titleForSharing = trackTitle + " (";
						if (hasArtist) {
							titleForSharing = titleForSharing + trackArtist;
							if (hasAlbum) {
								titleForSharing = titleForSharing + ", " + trackAlbum;
							}
							if (hasDate) {
								// Dates that DateParser cannot parse are left out instead of being
								// shared raw.
								final Date date = DateParser.parse(trackDate);
								if (date != null) {
									titleForSharing = titleForSharing + ", "
											+ DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							titleForSharing = titleForSharing + trackAlbum;
							if (hasDate) {
								final Date date = DateParser.parse(trackDate);
								if (date != null) {
									titleForSharing = titleForSharing + ", "
											+ DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							final Date date = DateParser.parse(trackDate);
							if (date != null) {
								titleForSharing = titleForSharing + DateUtils.formatDateTime(this,
										date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						titleForSharing = titleForSharing + ")";
					} else {
						titleForSharing = trackTitle;
					}
					titleForSharing = titleForSharing + " ";
					titleForSharing = titleForSharing + trackItem.uri;
				}
			} else {
				titleForSharing = toolbarTitle;
			}
			// Plain-text ACTION_SEND with the text wrapped in the listening_to string, letting the
			// user pick any app that accepts shared text.
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to,
					titleForSharing));
			startActivity(intent);

			return true;
		}
		case R.id.stop:
			if (isPlaylistLoadedInService()) {
				final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Sets visibility of the held items just before the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				// Goto is shown only when the service holds this playlist, it has a current track,
				// and that track differs from the shown one; for example current 4 while showing 2
				// shows it.
				final boolean isInService = playlist.matches(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem
						.setVisible(isInService && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Download options need downloadEnabled, a bound cache service and a playlist; otherwise
		// download, cancel and delete are all hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			final String uri = getCurrentUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean canShowDownloadOptions = item != null && item.isRemote()
					&& !audioCacheService.isCached(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(canShowDownloadOptions && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canShowDownloadOptions && isQueued(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the shown index under "Track", which onCreate reads back after recreation.
	 */
	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("Track", trackIndex);
	}

	/**
	 * Runs on every return to the foreground and rebuilds what onStop tore down: playlist, shown
	 * track, service bindings and receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast27180_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast27180_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A saved index takes priority over the launching intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with START and PLAYER_TYPE 2; BIND_AUTO_CREATE creates the service if it is not
		// running. The same player type 2 is checked in STATE_CHANGED broadcasts and on connect to
		// pick out this screen's player.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately; its connection callback loads this screen's cache
		// file.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when null, and onStop nulls them after unregistering, so
		// each start registers exactly one of each.
		if (audioReceiver == null) {
			final IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, broadcastFilter);
			}
		}
		if (downloaderReceiver == null) {
			final IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, broadcastFilter);
			}
		}
		if (cacheReceiver == null) {
			final IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, broadcastFilter);
			}
		}
		// Until the audio service connects this only re-finds the seek bar; audioConnection calls
		// it again once connected.
		syncPlayerState();
	}

	/**
	 * Saves the cache to this screen's file, through the bound service or a SAVE_CACHE intent,
	 * before dropping the binding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (audioCacheService != null) {
			audioCacheService.startSave("Podcast27180_cache.dat");
		} else {
			final Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME",
					"Podcast27180_cache.dat");
			startService(intent);
		}
		// Unbinds when a bind is merely pending too, so a connection requested in onStart is
		// cancelled; the flags and reference are cleared so the next onStart binds again.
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
		// Dropping these views forces fresh lookups next time, and stopping the blink keeps it
		// from ticking while the screen is not visible.
		statusText = null;
		seekBar = null;
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	/**
	 * Runs when the audio service becomes available and reconciles the screen's playlist with the
	 * one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The binder is cast to ServiceBinder and the service is taken from its service field;
			// a null result leaves the screen unbound.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			if (audioService != null) {
				audioBound = true;
				syncPlayerState();
				if (playlist != null) {
					final Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						// A matching playlist adopts the service's instance, so both share the
						// same current index and state.
						if (playlist.matches(currentPlaylist)) {
							playlist = currentPlaylist;
						}
						else {
							// A different playlist is replaced only when the service is not
							// preparing, playing or paused, so opening this screen never cuts off
							// another episode already playing.
							if (currentPlaylist.state != AudioService.PlaybackState.Preparing
									&& currentPlaylist.state != AudioService.PlaybackState.Playing
									&& currentPlaylist.state != AudioService.PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					// Resumes the paused blink when the service is paused on the shown track.
					if (audioService != null
							&& playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						final AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				} else {
					// With no local playlist, this screen adopts the service's playlist when it
					// belongs to player type 2 and its class name equals, or its fragment is
					// contained in, this activity's class name, then shows the service's current
					// track.
					final Playlist playlist = audioService.getPlaylist();
					if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2) {
						final String activityClassName = Podcast27180_Episode.this.getClass().getName();
						if (activityClassName.equals(playlist.className) || activityClassName.contains(playlist.classNameFragment)) {
							Podcast27180_Episode.this.playlist = playlist;
							showTrack(Podcast27180_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Called when the service connection is lost; audioBindRequested stays set, so onStart
		// does not rebind and onStop still unbinds.
		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Runs when the cache service connects: it asks for this screen's cache file, whose LOADED
	 * broadcast later refreshes the menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.requestCache("Podcast27180_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheState(item.uri);
						// When the service is on this track, syncPlayerState supplies the live
						// position, so the saved position is restored only otherwise.
						final boolean inService = audioService != null
								&& playlist.matches(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
						if (!inService) {
							restoreDownloadProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Routes audio service broadcasts into the screen; only broadcasts about the shown track
	 * change its controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent
						.getParcelableExtra("com.mivorio.dev640283.app692965.extra.CURRENT_ITEM");
				// A state change counts for this screen only when it is for player type 2, the
				// playlist's current index is the shown track, and the broadcast item is that same
				// item. Anything else resets the progress and shows the play button.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
					// name.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState
							.valueOf(state);
					updateControls(playbackState == AudioService.PlaybackState.Playing);
					// Playing re-syncs the seek bar, which starts progressUpdater. The status
					// shows the cache state, or PLAYING when the cache has none.
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncPlayerState();
						stopBlinking();
						showCacheState(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheState(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						showCacheState(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							final AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updateControls(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only for the shown URI; the position is also saved
				// in the cache so it survives leaving the screen.
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
				if (isCurrentUri(filename)) {
					final int position = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the now-playing text is not shown on this screen
			} else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track; showTrack changes nothing when the
				// playlist has no item at that index, such as -1.
				final int newIndex = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheState(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Routes cache service broadcasts; apart from LOADED, each is applied only when its URI equals
	 * the shown one, so other episodes' downloads are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// LOADED is matched by cache file name, not URI, since it reports the whole cache
			// being read in.
			if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
				final String cacheName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
				if (cacheName != null && cacheName.equals("Podcast27180_cache.dat")) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The progress bar is hidden once the file is complete or already cached.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateCacheMenuItems();
					// An autoplay download records PLAYING in the cache and then starts the
					// service on the shown track. A plain download records DOWNLOADED. Position -1
					// means the service is not on this track, so only the status is stored.
					final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY",
							false);
					if (autoPlay) {
						final Intent playbackIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						showCacheState(CacheItem.CacheStatus.PLAYING);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							int position = -1;
							// The live position is stored with the status only when the service is
							// on this track; otherwise -1 keeps the saved position unchanged.
							if (isCurrentTrackActive()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setProgressAndStatus(fromUri, position,
										CacheItem.CacheStatus.PLAYING);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
							}
						}
						// Plays the shown index with player type 2; startPlaybackService also
						// binds if needed.
						playbackIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
						playbackIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
						startPlaybackService(playbackIntent);
					} else {
						showCacheState(CacheItem.CacheStatus.DOWNLOADED);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							int position = -1;
							if (isCurrentTrackActive()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setProgressAndStatus(fromUri, position,
										CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows "deleted" for 4500 ms, then restores the status from the service (playing
				// or paused) or else from the cache's record for the URI.
				final String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										showCacheState(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									showCacheState(audioCacheService.getStatus(getCurrentUri()));
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast27180_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showCacheState(CacheItem.CacheStatus.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty ERROR_MESSAGE is shown verbatim through the error_message string;
				// otherwise the generic ERROR label is used.
				final String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String error = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					} else {
						showCacheState(CacheItem.CacheStatus.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file under the FILE extra instead of FROM_URI. valueOf
				// throws when STATUS is not a CacheStatus name.
				final String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					final String status = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATUS");
					if (status != null) {
						final CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus
								.valueOf(status);
						showCacheState(cacheStatus);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Routes raw download broadcasts for the shown URI into the status text and progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// With a known total the status reads "x of y" and the bar is scaled by
					// FormatUtils.toProgressUnits for both values; the bar hides when progress
					// reaches max. When TOTAL_BYTES is missing or 0 only the bytes so far are
					// shown.
					final long total = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.PROGRESS_BYTES", 0);
					final long totalSize = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.TOTAL_BYTES", 0);
					if (totalSize > 0) {
						setStatusText(FormatUtils.formatProgress(context, total, totalSize,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						final int progress = FormatUtils.toProgressUnits(total);
						final int max = FormatUtils.toProgressUnits(totalSize);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE
									: View.GONE);
						}
					} else {
						setStatusText(FormatUtils.formatSize(context, total,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showCacheState(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					final String error = intent
							.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusText(context.getString(R.string.error_message, error));
					} else {
						showCacheState(CacheItem.CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Skips an id already in the menu, so no action appears twice in one build.
	 */
	private static void addContextItem(final ContextMenu menu, final int id, final int resourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resourceId);
		}
	}

	/**
	 * -1 means look up the title color of the toolbar theme; if that attribute does not resolve
	 * (0), the previous accentColor stays. Because -1 is also opaque white, white can never be
	 * requested directly.
	 */
	private void applyAccentColor(final int color) {
		if (color == -1) {
			final int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				accentColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, resourceId));
			}
		} else {
			accentColor = color;
		}
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN replaces the icon's color with the accent color while keeping its shape.
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		final TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(accentColor);
		}
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
		final TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		final TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	/**
	 * Acts only when the service is on this track. PAUSED is recorded in the cache before the
	 * PAUSE intent, so the status survives leaving the screen.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}
			final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Hands the service this playlist with auto-start, then picks a route by item type. Local or
	 * asset items play from the seek bar position. Live and non-remote items do nothing here.
	 * Remote items play when cached or in STREAM mode, or else start a download with autoplay that
	 * plays once finished.
	 */
	private void playCurrentTrack(final PlaybackMode playbackMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoStart(true);
			}
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
					// Resumes from wherever the seek bar stands, and stores that position so it is
					// kept even if playback fails to start.
					final int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}
					showCacheState(CacheItem.CacheStatus.PLAYING);
					startPlaybackService(intent);
				} else if (item.type.isLiveStream()) {
					// no-op
				} else if (!item.isRemote()) {
					// no-op
				} else if (audioCacheService != null) {
					if (audioCacheService.isCached(item.uri)) {
						final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
						final int position = getSeekPosition();
						intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", position);
						audioCacheService.setProgress(item.uri, position);
						// The label says STREAMING when the service is already streaming this URI,
						// otherwise PLAYING.
						if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)
								&& audioService.isStreaming()) {
							showCacheState(CacheItem.CacheStatus.STREAMING);
						} else {
							showCacheState(CacheItem.CacheStatus.PLAYING);
						}
						startPlaybackService(intent);
					} else if (playbackMode == PlaybackMode.STREAM) {
						final Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
						final int position = getSeekPosition();
						intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", position);
						audioCacheService.setProgress(item.uri, position);
						if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)
								&& audioService.isPlayingLocal()) {
							showCacheState(CacheItem.CacheStatus.PLAYING);
						} else {
							showCacheState(CacheItem.CacheStatus.STREAMING);
						}
						startPlaybackService(intent);
					} else if (isDownloadable(item.uri)) {
						final String fromUri = item.uri;
						if (fromUri != null && fromUri.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								final int position = getSeekPosition();
								audioCacheService.setProgress(item.uri, position);
								final boolean downloadStarted = audioCacheService.download(fromUri,
										false, true);
								if (!downloadStarted) {
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows the cache's status for the URI; does nothing while the cache service is unbound.
	 */
	private void refreshCacheState(final String filename) {
		if (audioCacheService != null) {
			final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(filename);
			showCacheState(cacheStatus);
		}
	}

	/**
	 * Puts the seek bar and current-time text back to the start.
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
	 * Shows the position saved in the cache for the URI; a saved 0 or less leaves the seek bar as
	 * it is.
	 */
	private void restoreDownloadProgress(final String filename) {
		if (audioCacheService != null) {
			final int cachedProgress = audioCacheService.getProgress(filename);
			if (cachedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(cachedProgress);
					setCurrentTime(FormatUtils.formatTime(cachedProgress));
				}
			}
		}
	}

	private void setStatusText(final String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * True when the service holds a playlist matching this screen's, whatever track it is on.
	 */
	private boolean isPlaylistLoadedInService() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache status, or whenMissing when it is NONE or the service is unbound. For
	 * example NONE with PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
	 */
	private CacheItem.CacheStatus resolveCacheState(final String filename,
			final CacheItem.CacheStatus whenMissing) {
		CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService
				.getStatus(filename) : CacheItem.CacheStatus.NONE;
		if (cacheStatus == CacheItem.CacheStatus.NONE) {
			cacheStatus = whenMissing;
		}
		return cacheStatus;
	}

	private void showCacheState(final CacheItem.CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line; every other status shows its label.
			if (cacheStatus == CacheItem.CacheStatus.STOPPED
					|| cacheStatus == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Returns the seek bar's position, or 0 when there is no seek bar, as the start point for
	 * playback.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Shows the item at newIndex and makes it current; an index with no item leaves the screen and
	 * trackIndex unchanged. It then refreshes the cache status, saved position, menu items and
	 * playback controls.
	 */
	private void showTrack(final int newIndex) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(newIndex);
			if (item != null) {
				trackIndex = newIndex;
				final String trackTitle = item.title;
				final String trackDescription = item.description;
				String trackDate = "";
				if (item.pubDate != null && item.pubDate.length() > 0) {
					// A parsable date becomes a relative span such as minutes or days ago; an
					// unparsable one is shown as the raw pubDate string.
					final Date date = DateParser.parse(item.pubDate);
					final Date now = new Date();
					trackDate = date != null ? DateUtils
							.getRelativeTimeSpanString(date.getTime(), now.getTime(),
									DateUtils.MINUTE_IN_MILLIS,
									DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
							.toString() : item.pubDate;
				}
				final TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle);
				}
				final TextView trackNumber = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: index 2 in a 10-item playlist reads "3 of 10".
					final String trackDisplay = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (trackNumber != null) {
						trackNumber.setText(trackDisplay);
						trackNumber.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackNumber != null) {
						trackNumber.setVisibility(View.GONE);
					}
				}
				final TextView dateText = (TextView) findViewById(R.id.date_text);
				if (trackDate != null && trackDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(trackDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				final TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (trackDescription != null) {
						descriptionText.setText(trackDescription);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				showArtist(item);
				refreshCacheState(item.uri);
				restoreDownloadProgress(item.uri);
				// The seek bar max is duration times 1000, so 1800 becomes 1800000 on the same
				// scale as positions; a duration of 0 or less keeps the previous max and total
				// time.
				if (item.duration > 0) {
					setTotalTime(FormatUtils.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoTrackItem();
				updateCacheMenuItems();
				// Mirrors the STATE_CHANGED handling so a newly shown track reflects the service's
				// current state at once.
				if (audioService != null) {
					updateControls(audioService.isPlaying());
					final AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						syncPlayerState();
						stopBlinking();
						showCacheState(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheState(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						showCacheState(resolveCacheState(getCurrentUri(),
								CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ThemeHelper.getActivityName(this, sectionId)).append(")");
			}
		}
	}

	/**
	 * True only when the service holds this playlist and its current track index equals the shown
	 * one.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Shows exactly one of play or pause and points the buttons area at the opposite action, so a
	 * tap while playing pauses.
	 */
	private void updateControls(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Always re-finds the seek bar because onStop clears it. When prepared and in sync, live
	 * duration and position are used; otherwise the cache's saved position is shown.
	 */
	private void syncPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean inService = playlist != null
					&& playlist.matches(audioService.getPlaylist());
			final boolean inSync = inService && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && inSync) {
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}
				// Starts the once-a-second progress loop only while playing.
				if (audioService != null && audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					final int position = audioCacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// User drags seek the service only when it is on this track, but the position is
			// always saved, so the next play starts from there through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress,
						final boolean fromUser) {
					if (fromUser && audioService != null) {
						final boolean inService = playlist != null
								&& playlist.matches(audioService.getPlaylist());
						final boolean inSync =
								inService && audioService.currentTrackIndex == trackIndex;
						if (inSync) {
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}

				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			// Shows pause only when the service is playing this very track.
			updateControls(audioService.isPlaying() && inSync);
		}
	}

	private void showArtist(final AudioItem item) {
		final String trackArtist = "";
		final TextView labelText = (TextView) findViewById(R.id.artist_heading);
		final View lineView = findViewById(R.id.artist_line);
		final TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (trackArtist.length() > 0) {
			if (labelText != null) {
				labelText.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(trackArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (labelText != null) {
				labelText.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty never matches, so with no track shown, where getCurrentUri returns "", no
	 * broadcast is accepted.
	 */
	private boolean isCurrentUri(final String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Invalidates the menu only when visibility actually changes, to avoid rebuilding it on every
	 * broadcast.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			final boolean wasVisible = gotoTrackItem.isVisible();
			final boolean isVisible = audioService != null
					&& trackIndex != -1
					&& isPlaylistLoadedInService() &&
					(playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (wasVisible != isVisible) {
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * False while the cache service is unbound; otherwise true unless the URI is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING, so NONE or CANCELLED allow a download.
	 */
	private boolean isDownloadable(final String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			final CacheItem.CacheStatus status = audioCacheService
					.getStatus(uri);
			result = status != CacheItem.CacheStatus.QUEUED
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED
					&& status != CacheItem.CacheStatus.PLAYING;
		}
		return result;
	}

	/**
	 * False while unbound; true for QUEUED or DOWNLOADING, which is when Cancel makes sense.
	 */
	private boolean isQueued(final String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			final CacheItem.CacheStatus status = audioCacheService
					.getStatus(uri);
			result = status == CacheItem.CacheStatus.QUEUED
					|| status == CacheItem.CacheStatus.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Applies the download, cancel and delete visibility rules to the held items and invalidates
	 * the menu only if one of them changed.
	 */
	private void updateCacheMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			final String uri = getCurrentUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean canShowDownloadOptions = item != null && item.isRemote()
					&& !audioCacheService.isCached(uri);
			if (downloadItem != null) {
				final boolean wasVisible = downloadItem.isVisible();
				final boolean isVisible = (canShowDownloadOptions && isDownloadable(uri));
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean wasVisible = cancelDownloadItem.isVisible();
				final boolean isVisible =
						canShowDownloadOptions && isQueued(uri);
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				final boolean wasVisible = deleteItem.isVisible();
				final boolean isVisible = audioCacheService.isCached(getCurrentUri());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					changed = true;
				}
			}
		} else {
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

	/**
	 * startService keeps playback running after this screen unbinds; when not yet bound the same
	 * intent is used to bind, otherwise the seek bar is re-synced.
	 */
	private void startPlaybackService(final Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlayerState();
		}
	}

	/**
	 * Starts the periodic blink of the current-time text.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stops the blink and forces the current-time text visible. The seek bar itself is moved by
	 * progressUpdater, which syncPlayerState posts.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * While the service plays, reschedules itself every 1000 ms on the seek bar; once paused it
	 * updates one last time and stops. The seek bar moves only when the service is on the shown
	 * track.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				final boolean inService = playlist != null
						&& playlist.matches(audioService.getPlaylist());
				final boolean inSync =
						inService && audioService.currentTrackIndex == trackIndex;
				if (inSync) {
					final int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// toggles the current-time text on and off while playback is paused
	private PeriodicTask blinkController = new PeriodicTask(new Runnable() {
		// Each tick sets the text to the current blinkVisible value, then flips it for the next
		// tick.
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

}
