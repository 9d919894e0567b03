/*
 * Displays one podcast episode from the shared playlist and drives its playback and offline
 * caching. In onStart the activity binds to AudioService for playback and to AudioCacheService for
 * download status and saved positions. It also registers three broadcast receivers, for playback,
 * cache and file-download events. onStop asks the cache to save, then releases the bindings and
 * receivers. Most display changes go through showTrack, which sets currentTrack and refreshes the
 * text, status, seek bar, menus and play/pause buttons. Receivers act only on broadcasts whose URI
 * equals getCurrentFileUri(), and player type 2 tags this screen's playback in intents and in
 * service state.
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

import com.mivorio.dev640283.app692965.AudioService.PlaybackState;
import com.mivorio.dev640283.app692965.CacheItem.CacheStatus;

/**
 * Shows a single podcast episode with playback and download controls.
 */
public class Podcast27185_Episode
		extends MivorioActivity {

	/**
	 * Static, so every instance shares it. The context menu's download entries appear only while
	 * it is true. onPrepareOptionsMenu also hides all three download-related options menu items
	 * while it is false.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Static checker shared by all instances and consulted by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * A value of -1 means not yet resolved; onCreate looks it up through ThemeHelper only in that
	 * case, and showTrack reads it afterwards.
	 */
	int podcastId = -1;

	/**
	 * Index of the displayed episode in playlist, with -1 meaning none. showTrack sets it only
	 * when the index yields an item. onCreate also restores it from the saved "Track" key.
	 * getCurrentFileUri, isCurrentTrack and every receiver's URI check are derived from it.
	 */
	private int currentTrack = -1;
	private AudioCacheService cacheService;
	/**
	 * cacheBound becomes true when the connection callback runs, even if the service reference
	 * turns out null. cacheBindPending marks a bind request in flight. onStop clears both, so the
	 * next onStart binds again.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Taken from Podcast27185_PlaylistManager. When the bound service holds a matching list, this
	 * field is replaced by the service's instance, so both sides read the same current index.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBound is set only after a non-null service arrives. bindRequested stops onStart from
	 * issuing a second bind while one is pending, and startPlayback also sets it.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * When true, the share item is forced into the toolbar with its icon; when false,
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareEnabled = true;
	/**
	 * onStart overwrites this default with the stored preference. The play button and the context
	 * menu's Play entry pass it to playCurrent.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * Container around the play and pause buttons. updateButtons swaps its click listener, so
	 * tapping anywhere in it plays or pauses to match the visible button.
	 */
	private View buttons;

	/**
	 * Posts the delayed status revert after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on every blink tick. The time is shown when the flag is true and hidden when it is
	 * false, then the flag flips, so visibility alternates from tick to tick.
	 */
	private boolean blinkVisible;
	/**
	 * Runs while the current track is paused. startBlinking and stopBlinking control it, and
	 * onDestroy stops it so no ticks run after the activity is gone.
	 */
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
		@Override
		public void run() {
			// Toggle the current time so that it blinks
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
	 * Polls the service once a second for the play position and reposts itself through the seek
	 * bar's queue. The loop ends as soon as the service is no longer playing.
	 * refreshPlayerControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Is there a seek bar?
			SeekBar seekbar = seekBar;

			// Paused still counts here, so one last position update is drawn after a pause even
			// though no repost follows.
			if ((seekbar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				// The position is drawn only when the service's playlist matches this one and its
				// track index equals currentTrack. Otherwise another episode's position would
				// overwrite this seek bar.
				boolean showProgress = ((playlist != null) && playlist.matches(audioService.getPlaylist())
						&& (audioService.currentTrackIndex == currentTrack));

				if (showProgress) {
					// Show position
					int pos = audioService.getPosition();
					// A zero or negative position shows a literal "0:00" rather than a formatted
					// value.
					if (pos > 0) {
						seekbar.setProgress(pos);
						setCurrentTimeText(FormatUtils.formatTime(pos));
					} else {
						seekbar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Only the playing state reschedules. Paused, stopped or unbound all end the
				// one-second loop here.
				if (audioService.isPlaying()) {
					// Run this again in a short while
					seekbar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Plays the displayed track in the current playerMode; PauseClickListener below pauses it.
	 * updateButtons decides which one the button container uses.
	 */
	private class PlayClickListener
			implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			playCurrent(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	private class PauseClickListener
			implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Colour as an ARGB int, used until applyTint resolves one from the toolbar theme or from a
	 * palette swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * When the service connects, this callback reconciles playlists. If the screen has a playlist,
	 * it adopts the service's matching list or hands ours to an idle service. If it has none, it
	 * adopts the service's list when that list belongs to this activity class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service through a reference whose get() can return null. In
			// that case nothing else happens and serviceBound stays false.
			audioService = (AudioService) binder.service.get();
			if (audioService != null) {
				serviceBound = true;
				// Runs before reconciliation, so the seek bar reflects the service's current state
				// as soon as the binding exists.
				refreshPlayerControls();

				// Do we have a current track? If so, check that the current playlist matches that which is in the service
				if (playlist != null) {
					Playlist newList = audioService.getPlaylist();
					if ((newList != null) && (newList.size() != 0)) {
						// Matching lists are unified on the service's object, so the current index
						// the service advances is the one this screen reads.
						if (playlist.matches(newList)) {
							// Lists match, so use the service's version
							playlist = newList;
						} else {
							// Lists do not match - should we change?
							if ((newList.state == PlaybackState.Preparing) ||
									(newList.state == PlaybackState.Playing) ||
									(newList.state == PlaybackState.Paused)) {
								// Don't change as the other playlist is in use
							} else {
								// The other playlist is idle - switch the service to this list
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						// Service holds no playlist, so use ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Forces onPrepareOptionsMenu to recompute go-to-track and download visibility
					// against the reconciled playlist.
					supportInvalidateOptionsMenu();

					// If the current audio is paused, check this is the right track - if so, re-enter the paused state
					if ((audioService != null) && (playlist.getCurrentIndex() == currentTrack) && (audioService.state == PlaybackState.Paused)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				} else {
					// Without a playlist of its own, the screen adopts the service's non-empty
					// list only when player type is 2 and the list was created for this activity
					// class.
					Playlist newList = audioService.getPlaylist();
					if ((newList != null) && (newList.size() > 0)) {
						// There is a non-empty playlist - is it right for this activity?
						boolean myList = false;
						if (audioService.getPlayerType() == 2) {
							String cls = Podcast27185_Episode.this.getClass().getName();
							if (cls.equals(newList.className)) {
								myList = true;
							} else {
								// We can't do a complete name check because different instances of this Activity will use different cached list names
								// So check just the class name fragment
								String hashcode = newList.classNameFragment;
								// Accepted when the full class name contains the list's stored
								// fragment; for example, a class name that includes the fragment
								// string matches even though the full names differ.
								if (cls.contains(hashcode)) {
									myList = true;
								}
							}
						}
						if (myList) {
							playlist = newList;
							// Show the track we're playing
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference so every null check elsewhere treats the service as gone.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * When the cache service connects, this callback loads the cache file, shows the displayed
	 * track's status and stored position, and updates the download menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			if (cacheService != null) {
				// Do we have a cache to load yet?
				cacheService.requestCache("Podcast27185_cache.dat");

				// If there's a track currently displayed, check for cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						refreshCacheStatus(item.uri);

						// If the very file we're current playing is in progress, do not override the progress bar
						boolean progressInProgress = false;
						if (audioService != null) {
							if (playlist.matches(audioService.getPlaylist()) && (audioService.currentTrackIndex == currentTrack)) {
								progressInProgress = true;
							}
						}
						if (!progressInProgress) {
							// Show the stored progress for this file, if available
							restoreDownloadProgress(item.uri);
						}
					}

					// Show current status
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast27185_activity_title);

		// Views are looked up only if still null. registerForContextMenu makes a long press on
		// each button, or on their container, open the context menu built in onCreateContextMenu.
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
		if (buttons == null) {
			buttons = findViewById(R.id.buttons);
		}
		if (buttons != null) {
			registerForContextMenu(buttons);
		}

		// The index is resolved once per instance and later read by showTrack.
		if (podcastId == -1) {
			podcastId = ThemeHelper.getActivityIndex(this, "com.mivorio.dev640283.app692965.Podcast27185");
		}

		// Restore state if available
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if ((playlist != null) && (currentTrack != -1)) {
				showTrack(currentTrack);
			}
		}

		// Show the requested entry if nothing else is showing
		if ((playlist != null) && (currentTrack == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27185_PlaylistManager.getPlaylist();
				showTrack(index);
			}
		}

		// Find an ad ViewGroup (if any) and load a suitable AdView
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyTint to take the colour from the toolbar theme.
		applyTint(-1);
	}
	private int toolbarColor;

	/**
	 * Lazy lookup. onStop and refreshPlayerControls reset the field, so the view is found again
	 * after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Falls back to defaultStatus when the cache is unbound or reports NONE. For example, an
	 * unbound cache with default PLAYING yields PLAYING, while a cache reporting DOWNLOADED yields
	 * DOWNLOADED.
	 */
	private CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = (cacheService != null) ? cacheService.getStatus(uri) : CacheStatus.NONE;
		return (status == CacheStatus.NONE) ? defaultStatus : status;
	}

	/**
	 * Reacts to playback broadcasts. State changes update the display only for this screen's
	 * track. Position changes are mirrored into the seek bar and saved to the cache. A track
	 * change follows the service to the new index.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev640283.app692965.extra.CURRENT_ITEM");

				// Does this state change affect our context? If so, update status
				if ((type == 2) && (playlist != null) &&
						(audioItem != null) && (playlist.getCurrentIndex() == currentTrack)
						&& audioItem.isSameAs(playlist.getCurrentItem())) {
					// This is the current track - update
					PlaybackState state = PlaybackState.valueOf(s);
					updateButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						refreshPlayerControls();
						stopBlinking();
						// The cache status wins over PLAYING when it says something more specific,
						// such as STREAMING or DOWNLOADED.
						showStatus(resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						// showStatus blanks the text for STOPPED, so a stopped track with no cache
						// entry shows no status.
						showStatus(resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();

						// If this is a streaming track, show "Buffering" message
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrack);
							if ((item != null) && item.isRemote()) {
								// It's not a local file - it is being streamed
								if ((cacheService == null) || !cacheService.isCached(item.uri)) {
									// This item is not cached yet - it is being streamed for the first time
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					// Only a transition into playing can change whether the go-to-track item
					// should show.
					if (PlaybackState.valueOf(s) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Do not affect the display for this track; just reset as we're stopped
					resetProgress();
					updateButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
				// Positions for other files are ignored. For the shown file, the position is also
				// saved to the cache, so it can be restored when the screen is opened again.
				if (isCurrentFile(file)) {
					int pos = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTimeText(FormatUtils.formatTime(pos));
					}
					// Save progress to Cache Service, if in use
					if (cacheService != null) {
						cacheService.setProgress(file, pos);
					}
				}
			} else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text is not shown here
			} else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)) {
				// We have changed the playing track within the same list
				int index = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", -1);
				// Follows the service to its new track within the same list; an equal index needs
				// no redraw.
				if (index != currentTrack) {
					// Show the new track
					showTrack(index);
				}
			} else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the playback service is bound.
				if (audioService != null) {
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts that name the displayed file. It refreshes menus and status and,
	 * for a finished download-and-play request, starts playback of the downloaded file.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
				// The load notice matters only for this activity's own cache file.
				if ((filename != null) && filename.equals("Podcast27185_cache.dat")) {
					// Show the current download status
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentFileUri())) {
						// Update the menu
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentFileUri())) {
						// Hide the progress bar
						hideDownloadProgressBar();
						// Update the menu
						updateDownloadMenuItems();

						// The autoplay flag comes back from a download started by "Download and
						// play" or by playCurrent's download branch.
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
						if (autoplay) {
							// The file was downloaded from a "Download and play" command, so play it now
							Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							// Set the UI
							showStatus(CacheStatus.PLAYING);

							// Make sure the cache is marked as "Playing"
							if ((uri != null) && (cacheService != null) && (playlist != null)) {
								// isCurrentTrack() is true only with a bound service, so
								// getPosition is never reached without one. -1 means the service
								// is on another track, and then only the status is written.
								int currentPos = isCurrentTrack() ? audioService.getPosition() : -1;
								if (currentPos != -1) {
									cacheService.setProgressAndStatus(uri, currentPos, CacheStatus.PLAYING);
								} else {
									// Just set the status
									cacheService.setStatus(uri, CacheStatus.PLAYING);
								}
							}

							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
							// Plays the current track with player type 2, binding the service
							// first if it is not bound.
							startPlayback(playIntent);
						} else {
							// Without autoplay, the screen and the cache entry both show
							// DOWNLOADED. The position is kept when the service is on this track.
							showStatus(CacheStatus.DOWNLOADED);

							// Make sure the cache is marked as "Downloaded"
							if ((uri != null) && (cacheService != null) && (playlist != null)) {
								int currentPos = isCurrentTrack() ? audioService.getPosition() : -1;
								if (currentPos != -1) {
									cacheService.setProgressAndStatus(uri, currentPos, CacheStatus.DOWNLOADED);
								} else {
									// Just set the status
									cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
				// A deletion has taken place - show this
				String file = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFileUri())) {
						showStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							//it's been deleted - revert the displayed status to whatever it should be after a short delay
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showStatus(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											showStatus(CacheStatus.PAUSED);
										} else if (cacheService != null) {
											showStatus(cacheService.getStatus(getCurrentFileUri()));
										}
									} else if (cacheService != null) {
										showStatus(cacheService.getStatus(getCurrentFileUri()));
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast27185_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentFileUri())) {
						// Update the buttons (Download may now show instead of Cancel)
						showStatus(CacheStatus.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentFileUri())) {
						String error = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
						// A non-empty message is shown inside the error_message string; otherwise
						// the generic ERROR label is shown.
						if ((error != null) && (error.length() > 0)) {
							// Show the error
							showStatusText(context.getString(R.string.error_message, error));
						} else {
							showStatus(CacheStatus.ERROR);
						}
						// Update the menu
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
				if ((filename != null) && (filename.length() > 0)) {
					if (filename.equals(getCurrentFileUri())) {
						String status = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATUS");
						if (status != null) {
							// The status extra must be a CacheStatus constant name, because
							// valueOf throws otherwise.
							CacheStatus stat = CacheStatus.valueOf(status);
							showStatus(stat);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * tag -1 resolves the title colour of the toolbar theme and keeps the previous colour when the
	 * attribute resolves to 0. Any other tag is used as the colour itself, so an opaque white
	 * value (0xFFFFFFFF equals -1) is read as the sentinel. The colour then tints the icons with
	 * SRC_IN and sets the text colour of the time, status, track and date labels.
	 */
	private void applyTint(int tag) {
		if (tag == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				tintColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			// Apply this theme color
			tintColor = tag;
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}
		txt = (TextView) findViewById(R.id.status_text);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}

		txt = (TextView) findViewById(R.id.track_text);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}

		txt = (TextView) findViewById(R.id.date_text);
		if (txt != null) {
			txt.setTextColor(tintColor);
		}
	}

	/**
	 * A swatch of -1 leaves both header backgrounds unchanged. The text colour is passed to
	 * applyTint either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
			ll = (LinearLayout) findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(textColor);
	}


	/**
	 * The check skips ids already present, so one id never appears twice in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resid) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resid);
		}
	}

	/**
	 * False without a cache service. Otherwise true for any status other than QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING, for example NONE, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(String uri) {
		boolean flag = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) &&
					(status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING)) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * True only when the service is bound, its playlist matches this one and its track index
	 * equals currentTrack. Callers rely on it before touching audioService.
	 */
	private boolean isCurrentTrack() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
				(audioService.currentTrackIndex == currentTrack));
	}

	/**
	 * Like isCurrentTrack but ignores which track is playing; rewind and stop use this looser
	 * check.
	 */
	private boolean isCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Null or empty URIs never match, so broadcasts without a file cannot touch the display.
	 */
	private boolean isCurrentFile(String uri) {
		boolean flag = ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUri()));
		return flag;
	}

	/**
	 * Drives the Cancel Download entries; without a cache service, nothing counts as queued.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean flag = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Does nothing while the cache is unbound, so the previous status text stays.
	 */
	private void refreshCacheStatus(String uri) {
		if (cacheService != null) {
			// Show the status of this file
			CacheStatus status = cacheService.getStatus(uri);
			showStatus(status);
		}
	}

	/**
	 * Without a playlist, or without an item at currentTrack, this returns an empty string. The
	 * receivers check for empty URIs before comparing, so they never match it.
	 */
	private String getCurrentFileUri() {
		// Get the URI of the relevant file
		String uri;
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			uri = (item != null) ? item.uri : "";
		} else {
			uri = "";
		}
		return uri;
	}

	/**
	 * STOPPED and READY blank the status text; every other status shows its label.
	 */
	private void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void showStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void hideDownloadProgressBar() {
		// Hide the download progress bar
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive stored position moves the seek bar. Zero leaves whatever is shown, unlike
	 * refreshPlayerControls, which resets to 0.
	 */
	private void restoreDownloadProgress(String uri) {
		// Show the stored progress position of this file, if any
		if (cacheService != null) {
			int pos = cacheService.getProgress(uri);
			if ((pos > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(pos);
				setCurrentTimeText(FormatUtils.formatTime(pos));
			}
		}
	}

	/**
	 * The item shows when the service is bound, a track is shown, the playlists match and the
	 * service's current index differs from currentTrack. The menu is invalidated only when
	 * visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (goToTrackItem != null) {
			boolean visible = goToTrackItem.isVisible();
			boolean show = (audioService != null) && (currentTrack != -1) && isCurrentPlaylist() && ((playlist == null) || (playlist.getCurrentIndex() != currentTrack));
			if (visible != show) {
				goToTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Download needs a remote, uncached, downloadable file, and Cancel needs a remote, uncached
	 * file that is queued or downloading. Delete needs a remote, cached file. Invalidation
	 * triggers onPrepareOptionsMenu, which reapplies these rules only while downloadEnabled is
	 * true and hides all three otherwise.
	 */
	private void updateDownloadMenuItems() {
		boolean optionsChanged = false;
		if ((cacheService != null) && (playlist != null)) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean visible = (item != null) && (item.isRemote() && !cacheService.isCached(uri));

			// Set visible/invisible status for the Download option
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean show = visible && isDownloadable(uri);
				if (wasVisible != show) {
					optionsChanged = true;
					downloadItem.setVisible(show);
				}
			}

			// Set visible/invisible status for the Cancel Download option
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean show = visible && isQueuedOrDownloading(uri);
				if (wasVisible != show) {
					optionsChanged = true;
					cancelDownloadItem.setVisible(show);
				}
			}

			// Set visible/invisible status for the Delete option
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean show = (item != null) && item.isRemote() && cacheService.isCached(getCurrentFileUri());
				if (wasVisible != show) {
					optionsChanged = true;
					deleteItem.setVisible(show);
				}
			}
		} else {
			// Hide all menu items
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsChanged = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				optionsChanged = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				optionsChanged = true;
			}
		}
		// Invalidating only after a real change avoids rebuilding the menu on every progress
		// broadcast.
		if (optionsChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references let later updates change visibility without the Menu object. Until the
		// menu is created they are null, and the update methods skip them.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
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

	/**
	 * Rebuilt on every long press, so the entries reflect the current cache and playback state. A
	 * remote, uncached file gets download, cancel and stream choices; a local or cached one gets
	 * Play.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if ((cacheService != null) && (playlist != null)) {
				AudioItem item = playlist.getItem(currentTrack);
				// True for a remote file with no cached copy. A local file or a cached download
				// takes the else branch.
				boolean visible = (item != null) && (item.isRemote() && !cacheService.isCached(getCurrentFileUri()));

				// Set visible/invisible status for the Download option
				if (visible) {
					if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
						addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
					}

					// Set visible/invisible status for the Cancel Download option
					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					// Offer streaming only if the file is not already in use
					String uri = getCurrentFileUri();
					boolean canStream;
					if (cacheService != null) {
						CacheStatus cs = cacheService.getStatus(uri);
						// Streaming is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = (cs != CacheStatus.STREAMING) && (cs != CacheStatus.DOWNLOADING) && (cs != CacheStatus.DOWNLOADED) && (cs != CacheStatus.PLAYING) && (cs != CacheStatus.PAUSED);
					} else {
						canStream = false;
					}

					if (canStream) {
						addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
					}
					// isCurrentTrack() guarantees a bound service before isPlaying is called.
					if (isCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// For local or cached files, Play is offered unless this track is already
					// playing; Pause and Stop follow the service state.
					if (audioService != null) {
						if (!isCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// With no bound service, isCurrentTrack() is false, so the condition
						// short-circuits and Play is added without touching the null service.
						if (!isCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
						}
					}
				}

				// Set visible/invisible status for the Rewind option
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
					}
				}

				// Set visible/invisible status for the Delete option
				if (cacheService.isCached(getCurrentFileUri())) {
					addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}

	}

	/**
	 * Ids are the MENU_ITEM constants added in onCreateContextMenu; anything else goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case MENU_ITEM_REWIND:
				// Rewinds the service's track and clears the stored position of the playlist's
				// current item. The seek bar resets only when that item is the displayed one.
				if (isCurrentPlaylist()) {
					audioService.seekTo(0);

					// Update the cache
					if ((cacheService != null) && (playlist != null)) {
						AudioItem aitem = playlist.getCurrentItem();
						if (aitem != null) {
							cacheService.setProgress(aitem.uri, 0);
						}
					}

					// Reset progress bar, if available
					if ((getSeekBar() != null) && isCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case MENU_ITEM_PLAY:
				playCurrent(playerMode);
				getActivityTitleForAnalytics();
				return true;

			case MENU_ITEM_PAUSE:
				if (isCurrentTrack()) {
					pausePlayback();
				}
				return true;

			case MENU_ITEM_STOP:
				// Stop is sent to the service only when it holds this playlist, so another
				// screen's audio is not stopped.
				if (isCurrentPlaylist()) {
					// Stop all audio for this list
					Intent stopIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case MENU_ITEM_STREAM:
				playCurrent(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				return true;

			case MENU_ITEM_DOWNLOAD:
				// Save this file to cache
				if (cacheService != null) {
					cacheService.download(getCurrentFileUri(), false, false);
				} else {
					// Start service
					Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case MENU_ITEM_DOWNLOAD_AND_PLAY:
				// Save this file to cache, and PLAY this track at the same time!
				if (cacheService != null) {
					cacheService.download(getCurrentFileUri(), false, true);
				} else {
					// Start service
					Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				return true;

			case MENU_ITEM_DELETE:
				if (cacheService != null) {
					cacheService.delete(getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case MENU_ITEM_CANCEL_DOWNLOAD:
				// Cancel has no fallback intent and does nothing while the cache is unbound.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Options items mirror the context menu actions, plus go-to-track, share and preferences.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.download:
				if (cacheService != null) {
					// Save this file to cache
					cacheService.download(getCurrentFileUri(), false, false);
				} else {
					// Start service
					Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.delete(getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case R.id.stop:
				if (isCurrentPlaylist()) {
					// Stop all audio for this list
					Intent stopIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case R.id.rewind:
				if (isCurrentPlaylist()) {
					audioService.seekTo(0);
					// Update the cache
					if ((cacheService != null) && (playlist != null)) {
						AudioItem aitem = playlist.getCurrentItem();
						if (aitem != null) {
							cacheService.setProgress(aitem.uri, 0);
						}
					}
					// Reset progress bar, if available
					if ((getSeekBar() != null) && isCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.goto_current_track:
				// Jumps the display to the track the playlist marks as current; -1 means nothing
				// is playing.
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			// Builds "title (artist, album, date)" from the item, leaving out empty parts. For
			// example, title "Ep 5", artist "Intro", no album and a parseable date give "Ep 5
			// (Intro, <abbreviated date>)", followed by a space and the item URI.
			case R.id.share:
				// Share the name of the episode being listened to
				String title;
				String shareItem = "";
				String pageTitle = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentTrack);
					if (audioItem != null) {
						title = audioItem.title;

						String subtitle = audioItem.artist;
						String creator = audioItem.album;
						String date = audioItem.pubDate;

						// Use a combination of track title, subtitle, author, publication date
						boolean useSubtitle = (subtitle != null) && (subtitle.length() > 0);
						boolean useArtist = (creator != null) && (creator.length() > 0);
						boolean useDate = (date != null) && (date.length() > 0);

						if (useSubtitle || useArtist || useDate) {
							title += " (";
							if (useSubtitle) {
								title += subtitle;
								if (useArtist) {
									title += ", " + creator;
								}
								if (useDate) {
									// An unparseable date is left out rather than shared raw.
									java.util.Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										String readableDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										title += ", " + readableDate;
									}
								}
							} else if (useArtist) {
								title += creator;
								if (useDate) {
									java.util.Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										String readableDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										title += ", " + readableDate;
									}
								}
							} else if (useDate) {
								java.util.Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									String readableDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									title += readableDate;
								}
							}
							title += ")";
						}
						shareItem = title + " " + audioItem.uri;
					}
				} else {
					// Without a playlist, the page title is shared. With a playlist but no item at
					// currentTrack, the text stays empty.
					shareItem = pageTitle;
				}

				// create the send intent
				Intent shareIntent =
						new Intent(android.content.Intent.ACTION_SEND);

				// set the type
				shareIntent.setType("text/plain");

				// add the text
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.listening_to, shareItem));

				// start the share activity
				startActivity(shareIntent);
				return true;

			case R.id.preferences:
				// Go to Preferences
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	protected void onDestroy() {
		// Stops the blink ticks so they do not run after the activity is destroyed.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent() calls in onStart see this intent. A fresh playlist
		// from the manager replaces the current one only when non-null, and TRACK_INDEX -1 leaves
		// the shown track unchanged.
		if (intent != null) {
			// Ensure we process the latest intent, if requested
			setIntent(intent);

			// Check for List
			Playlist p = Podcast27185_PlaylistManager.getPlaylist();
			if (p != null) {
				playlist = p;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-track shows only when the playlists match, the list has a current index and that
		// index differs from the shown one. For example, with current 3 and shown 1 it appears,
		// while current 1 or -1 hides it.
		if (goToTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean shouldHide = playlist.matches(audioService.getPlaylist());
				int playlistTrack = playlist.getCurrentIndex();
				boolean show = shouldHide && (playlistTrack != -1) && (playlistTrack != currentTrack);
				goToTrackItem.setVisible(show);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		// Recomputes the same download rules as updateDownloadMenuItems, but only when
		// downloadEnabled is true; otherwise all three items are hidden.
		if (downloadEnabled && (cacheService != null) && (playlist != null)) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean visible = (item != null) && (item.isRemote() && !cacheService.isCached(uri));

			// Set visible/invisible status for the Download option
			if (downloadItem != null) {
				downloadItem.setVisible(visible && isDownloadable(uri));
			}

			// Set visible/invisible status for the Cancel Download option
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(uri));
			}

			// Set visible/invisible status for the Delete option
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isCached(getCurrentFileUri()));
			}
		} else {
			// Hide all menu items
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
	protected void setContentView() {
		// Use content view from layout file
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under "Track", which onCreate reads back.
		savedInstanceState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Do we need to re-acquire the playlist? Get it from the PlaylistManager - there will only ever be one
		if (playlist == null) {
			playlist = Podcast27185_PlaylistManager.getPlaylist();
			playlist = Podcast27185_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			// Show the track already selected, if any
			if (currentTrack != -1) {
				showTrack(currentTrack);
			} else {
				// Check for a track within the Intent
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Re-read on every start so a changed preference takes effect on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The flags prevent a second bind when onStart repeats before the first connection
		// arrives. bindService with BIND_AUTO_CREATE creates the service if needed and hands it
		// this intent through onBind.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Request service startup and binding
			Intent startIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
			// Bind via this call
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the Cache Service
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			// Request service startup and binding
			Intent startIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Bind via this call
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive complete and other broadcasts
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640283.app692965.broadcast.ERROR");
			// Each receiver is created and registered only when its field is null, and onStop
			// clears the field, so registration happens once per start.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING");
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

		// Refresh the seek bar and buttons
		refreshPlayerControls();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved whether or not the cache service is bound; when unbound, a SAVE_CACHE
		// intent starts it with the file name.
		if (cacheService != null) {
			// Save cache
			cacheService.startSave("Podcast27185_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", "Podcast27185_cache.dat");
			startService(intent);
		}

		// Unbinding happens for an established or a pending binding, and the pending flag is
		// cleared so onStart binds again.
		if (serviceBound || bindRequested) {
			// Must unbind and clean up
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			// Must unbind and clean up
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropping these view references makes showStatus and getSeekBar look them up again after
		// the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Item ids for the entries that onCreateContextMenu adds and onContextItemSelected dispatches.
	 */
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DELETE = 19;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_REWIND = 18;

	/**
	 * startService delivers the command. Binding follows only when not yet bound, and the
	 * connection callback then refreshes the controls.
	 */
	private void startPlayback(Intent intent) {
		// Start and bind
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Refresh UI
			refreshPlayerControls();
		}
	}

	/**
	 * Local or asset files play directly, and live streams or non-remote items do nothing. Remote
	 * files play from the cache when cached, stream in STREAM mode, or otherwise download with
	 * autoplay. Each playing branch sends the seek bar position as the start point and stores it
	 * in the cache.
	 */
	private void playCurrent(PlaybackMode playMode) {
		if (playlist != null) {
			if (playlist.isValidIndex(currentTrack)) {
				// Set the playlist on the AudioService
				if (audioService != null) {
					// Setting the playlist and autostart before the PLAY intent makes a bound
					// service already hold this list and player type 2 when the intent arrives.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					// Set autostart so the track will start playing automatically when the Service is bound
					audioService.setAutoStart(true);
				}

				AudioItem item = playlist.getItem(currentTrack);
				if (item != null) {
					// Decide whether to play or stream
					if (item.isLocal() || item.isAsset()) {
						// Play it from local storage
						Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);

						// The seek bar progress uses the same units as the service's positions, so
						// playback resumes where the bar shows.
						int startSeconds = getSeekPosition();
						// Seek to the current position
						intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", startSeconds);
						// Update the cache
						if (cacheService != null) {
							cacheService.setProgress(item.uri, startSeconds);
						}

						//------------
						// Set the UI
						//------------
						showStatus(CacheStatus.PLAYING);

						startPlayback(intent);
					} else if (item.type.isLiveStream() || !item.isRemote()) {
						// Nothing to do for this kind of item
					} else {
						if (cacheService != null) {
							if (cacheService.isCached(item.uri)) {
								// Play from cache
								Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);

								int startSeconds = getSeekPosition();
								// Seek to the current position
								intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", startSeconds);
								// Update the cache
								cacheService.setProgress(item.uri, startSeconds);

								//------------
								// Set the UI
								//------------
								// If we're currently streaming this item, keep showing STREAMING; otherwise show PLAYING
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									showStatus(CacheStatus.STREAMING);
								} else {
									showStatus(CacheStatus.PLAYING);
								}

								startPlayback(intent);
							} else if (playMode == PlaybackMode.STREAM) {
								// It's on the internet - just fire the intent for current item if it's there
								Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);

								int startSeconds = getSeekPosition();
								// Seek to the current position
								intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", startSeconds);
								// Update the cache
								cacheService.setProgress(item.uri, startSeconds);

								// Set actual UI state
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
									showStatus(CacheStatus.PLAYING);
								} else {
									showStatus(CacheStatus.STREAMING);
								}

								startPlayback(intent);
							} else if (isDownloadable(item.uri)) {
								// Save to cache and AUTOPLAY
								String uri = item.uri;
								if ((uri != null) && (uri.length() > 0)) {
									if (StorageUtils.isExternalStorageAvailable()) {
										int startSeconds = getSeekPosition();
										// Update the cache
										cacheService.setProgress(item.uri, startSeconds);

										boolean ok = cacheService.download(uri, false, true);
										if (!ok) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							// Remote items need the cache service to choose a source, so an
							// unbound cache only produces a message.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	private int getSeekPosition() {
		SeekBar seekbar = getSeekBar();
		// Without a seek bar, playback starts from 0.
		return (seekbar != null) ? seekbar.getProgress() : 0;
	}

	/**
	 * Pauses only when the service is on this track. The cache entry is marked PAUSED before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			// See if we should pause
			if (isCurrentTrack()) {
				//------------
				// Mark the cache entry as paused
				//------------
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
				}

				//------------
				// Instruct the Service
				//------------
				Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void setTotalTimeText(String timeStr) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeStr);
		}
	}

	private void setCurrentTimeText(String timeStr) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeStr);
		}
	}

	/**
	 * Zeroes the seek bar and shows "0:00" for the time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time visible, since stopping between ticks could leave it hidden.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (timeCurrent != null)) {
			blinkTimer.stop();
			// Make sure we see the time
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always re-finds the seek bar. When the service is prepared on this track, the bar takes the
	 * live duration and position and the one-second updater starts if playing. Otherwise it shows
	 * the cache's stored position. It also installs the drag listener and sets the buttons.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isSeekCurrent = (playlist != null) && playlist.matches(audioService.getPlaylist());
			boolean isPlaying = isSeekCurrent && (audioService.currentTrackIndex == currentTrack);

			boolean isPlayingThis = audioService.isPrepared() && isPlaying;
			if (isPlayingThis) {
				// The service's duration replaces the max that showTrack set from the item's
				// duration, so the live position and max share units.
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTimeText(FormatUtils.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int dur = audioService.getDuration();
				if (dur > 0) {
					setTotalTimeText(FormatUtils.formatTime(dur));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Keep the position updated
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Show the position stored in the cache, if any
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}

				if ((cacheService != null) && (item != null)) {
					int pos = cacheService.getProgress(item.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(FormatUtils.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without a cache or an item, the bar simply returns to 0 and the time text is
					// left unchanged.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// A user drag seeks the service only when it is on this track. The time text
					// and the cached position follow the drag either way, so the next play starts
					// from there.
					if (fromUser && (audioService != null)) {
						boolean isSeekableTrack = (playlist != null) && playlist.matches(audioService.getPlaylist());
						if (isSeekableTrack && (audioService.currentTrackIndex == currentTrack)) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(FormatUtils.formatTime(progress));
						// Update the cache
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileUri(), progress);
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

			// The pause button shows only when the service is playing this very track.
			updateButtons(audioService.isPlaying() && isPlaying);
		}
	}

	/**
	 * Shows exactly one of the two buttons and points the container's click listener at the
	 * matching action.
	 */
	private void updateButtons(boolean showPauseButton) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttons == null) {
			buttons = findViewById(R.id.buttons);
		}
		if (buttons != null) {
			buttons.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An index without an item is ignored and leaves currentTrack unchanged. Otherwise the method
	 * fills the text fields, shows cache status and stored position, sets the duration, updates
	 * the menus and reconciles with the service's playback state.
	 */
	private void showTrack(int track) {
		if (playlist != null) {
			AudioItem pitem = playlist.getItem(track);
			if (pitem != null) {
				this.currentTrack = track;

				String title = pitem.title;
				String description = pitem.description;
				String dateDesc = "";
				if ((pitem.pubDate != null) && (pitem.pubDate.length() > 0)) {
					java.util.Date date = DateParser.parse(pitem.pubDate);
					java.util.Date now = new java.util.Date();
					if (date != null) {
						// Parsed dates become a relative span at minute resolution; an unparseable
						// date is shown as the raw string.
						dateDesc = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateDesc = pitem.pubDate;
					}
				}

				TextView txt = (TextView) findViewById(R.id.title_text);
				if (txt != null) {
					txt.setText(title);
				}

				txt = (TextView) findViewById(R.id.track_text);
				if ((currentTrack != -1) && (playlist != null)) {
					// Shown one-based; for example, index 0 in a list of 12 passes 1 and 12 to
					// x_of_y.
					int num = currentTrack + 1;
					int total = playlist.size();
					String desc = getString(R.string.x_of_y, num, total);
					if (txt != null) {
						txt.setText(desc);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (txt != null) {
						txt.setVisibility(View.GONE);
					}
				}

				txt = (TextView) findViewById(R.id.date_text);
				if ((dateDesc != null) && (dateDesc.length() > 0)) {
					if (txt != null) {
						txt.setText(dateDesc);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (txt != null) {
						txt.setVisibility(View.GONE);
					}
				}

				// Show description, if available
				txt = (TextView) findViewById(R.id.description_text);
				if (txt != null) {
					if (description != null) {
						txt.setText(description);
					} else {
						txt.setText(getString(R.string.no_description));
					}
				}

				TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				String artist = "";
				if (artist.length() > 0) {
					// Artist name is available for this track, so use it
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					// No artist name - hide the artist fields
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Show the cache status and stored position of this track
				refreshCacheStatus(pitem.uri);
				restoreDownloadProgress(pitem.uri);

				// A non-positive duration leaves the previous total and max; for example, a
				// duration of 90 sets max 90000.
				if (pitem.duration > 0) {
					String dur = FormatUtils.formatDuration(pitem.duration);
					setTotalTimeText(dur);
					if (getSeekBar() != null) {
						seekBar.setMax(pitem.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateDownloadMenuItems();

				// Uses the same state handling as the STATE_CHANGED broadcast, so a newly shown
				// track reflects whatever the service is doing right now.
				if (audioService != null) {
					// Set buttons to correct value
					updateButtons(audioService.isPlaying());

					// Reset any transient states
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						refreshPlayerControls();
						stopBlinking();
						showStatus(resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						showStatus(resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();

						// If this is a streaming track, show "Buffering" message
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrack);
							if ((item != null) && item.isRemote()) {
								// It's not a local file - it is being streamed
								if ((cacheService == null) || !cacheService.isCached(item.uri)) {
									// This item is not cached yet - it is being streamed for the first time
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				String name = "Podcast (" + ThemeHelper.getActivityName(this, podcastId) + ")";
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27185_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Handles FileDownloader broadcasts for the displayed file. Progress updates the text and
	 * progress bar, while cancel and error hide the bar and refresh the menus.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentFileUri())) {
						long progress = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.TOTAL_BYTES", 0);
						// With a known total the text shows "x of y" and the bar is updated; with
						// total 0 only the downloaded size is shown.
						if (total > 0) {
							showStatusText(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

							// Update the progress bar, if available
							int downloaded = FormatUtils.toProgressUnits(progress);
							int totalMB = FormatUtils.toProgressUnits(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalMB);
								downloadProgress.setProgress(downloaded);
								downloadProgress.setVisibility((downloaded < totalMB) ? View.VISIBLE : View.GONE);
							}
						} else {
							showStatusText(FormatUtils.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentFileUri())) {
						showStatus(CacheStatus.CANCELLED);
						hideDownloadProgressBar();
						// Update the buttons (Download may now show instead of Cancel)
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentFileUri())) {
						String error = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
						if ((error != null) && (error.length() > 0)) {
							// Show the error
							showStatusText(context.getString(R.string.error_message, error));
						} else {
							showStatus(CacheStatus.ERROR);
						}
						hideDownloadProgressBar();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
