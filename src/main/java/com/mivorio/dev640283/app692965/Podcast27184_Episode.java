/*
 * Shows one episode of a shared playlist and lets the user play, pause, seek, stream, download and
 * delete it. The activity binds to the audio playback service and the audio cache service in
 * onStart and unbinds in onStop. Three broadcast receivers, registered and unregistered on the
 * same schedule, push service state, positions and download progress into the views. Almost every
 * check compares the service's playlist and current track with this screen's playlist and
 * trackIndex, so trackIndex is the key shared by the UI, the menus and the services. Views are
 * looked up lazily and cached in fields; onStop clears the status and seek bar fields so they are
 * looked up again.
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

public class Podcast27184_Episode extends MivorioActivity
{

/**
 * Starts playback of the shown track in the mode held in playerType, which onStart reads from
 * preferences. updatePlayPauseButtons puts this listener on the buttons container whenever the
 * screen is not showing this track as playing.
 */
private final class PlayClickListener implements View.OnClickListener
{
	@Override
	public final void onClick(View v)
	{
		startPlayback(playerType);
		getActivityTitleForAnalytics();
	}
}

/**
 * Hands off to pausePlayback, which only acts when the service is on this playlist and this track.
 * updatePlayPauseButtons installs it on the container while this track plays.
 */
private final class PauseClickListener implements View.OnClickListener
{
	@Override
	public final void onClick(View v)
	{
		pausePlayback();
	}
}

/**
 * Reconciles this activity's playlist with the playback service's playlist when the binding
 * completes. If the activity already has a playlist, the service receives it when it is empty or
 * idle; a matching service playlist is adopted instead so both sides share one instance. If the
 * activity has none yet, it takes the service's playlist only when that playlist names this
 * activity's class, and then shows the service's current track.
 */
private final ServiceConnection audioServiceConnection = new ServiceConnection()
{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		// The service reference is read through the binder's holder and may come back null, in
		// which case the bound flag stays false and nothing else runs.
		audioService = (AudioService)((ServiceBinder) binder).service.get();
		if (audioService != null)
		{
			audioServiceBound = true;
			// Runs only after audioService is assigned because updateSeekBar does nothing without
			// it; if the service is playing this track, this also restarts the one-second progress
			// loop.
			updateSeekBar();
			if (playlist != null)
			{
				// An absent or empty service playlist is replaced with this one, and the service
				// is given player type 2, the same value this activity uses in every play intent.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// When the two playlists match, the field switches to the service's instance
					// so later getCurrentIndex calls follow the service's track changes.
					if (playlist.matches(svcPlaylist))
					{
						playlist = svcPlaylist;
					}
					else if (svcPlaylist.state != AudioService.PlaybackState.Preparing
							&& svcPlaylist.state != AudioService.PlaybackState.Playing
							&& svcPlaylist.state != AudioService.PlaybackState.Paused)
					{
						// The service is idle, so it may take over this activity's playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// The go-to-current-track item depends on audioService, which was null when the
				// menu was last prepared, so the menu is rebuilt.
				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// Blinking resumes only when the service is paused on exactly this track. For
					// example, with the playlist's current index at 3 and trackIndex at 3, a
					// paused service whose current item is the same item starts the blink.
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
							{
								startBlinking();
							}
						}
					}
				}
			}
			else
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// Only a non-empty service playlist with player type 2 is considered for adoption.
				if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String activityClass = Podcast27184_Episode.this.getClass().getName();
					// The activity's class name must equal the stored class name or contain the
					// stored fragment; otherwise the screen stays empty.
					if (activityClass.equals(svcPlaylist.className) || activityClass.contains(svcPlaylist.classNameFragment))
					{
						playlist = svcPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	}

	// Only the live flags are cleared here; audioServiceBindRequested stays set, so onStart does
	// not bind again and onStop still unbinds this connection.
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		audioServiceBound = false;
		audioService = null;
	}
};

/**
 * Once the cache service is bound, it is asked to load this screen's cache file. If a playlist is
 * present, the status line, the saved seek position and the download menu items are refreshed for
 * the shown track.
 */
private final ServiceConnection audioCacheConnection = new ServiceConnection()
{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		audioCacheService = (AudioCacheService)((ServiceBinder) service).service.get();
		// The connected flag is set before the null check, unlike the audio connection, so onStop
		// unbinds whenever the binding has been delivered.
		audioCacheConnected = true;
		if (audioCacheService != null)
		{
			audioCacheService.requestCache("Podcast27184_cache.dat");
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					updateCacheStatus(audioItem.uri);
					boolean loadProgress = true;
					if (audioService != null)
					{
						Playlist svcPlaylist = audioService.getPlaylist();
						// The cached position is restored only when the playback service is not
						// already on this track. For example, if the service plays track 2 of the
						// matching playlist and trackIndex is 2, loadProgress is false and the
						// live position from updateSeekBar is kept.
						loadProgress = !(playlist.matches(svcPlaylist) && audioService.currentTrackIndex == trackIndex);
					}

					if (loadProgress)
					{
						restoreSeekPosition(audioItem.uri);
					}
				}

				updateDownloadMenuItems();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		audioCacheConnected = false;
		audioCacheService = null;
	}
};

/**
 * Receives playback broadcasts. State changes update the controls only when they concern this
 * screen's track. Positions update the bar and the cache for the shown file. A track change moves
 * the screen to the new index.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
	public AudioServiceReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action))
		{
			String state = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
			// A missing extra defaults to 0, which fails the player-type test below and falls
			// through to the reset branch.
			int playerType = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev640283.app692965.extra.CURRENT_ITEM");
			// All five conditions must hold: player type 2, a playlist, an item in the broadcast,
			// the playlist's current index equal to trackIndex, and the broadcast item equal to
			// the playlist's current item.
			if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
			{
				// The state extra must be the exact name of a PlaybackState constant; valueOf
				// throws for any other string or for null.
				applyPlaybackState(AudioService.PlaybackState.valueOf(state));

				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
				{
					// Starting playback can change which track is current, so the
					// go-to-current-track item may need to appear or disappear.
					updateGoToCurrentItem();
				}
			}
			else
			{
				// A state change for any other track or player means this track is not the active
				// one, so the bar returns to zero, the play button shows and any blink stops.
				resetProgress();
				updatePlayPauseButtons(false);
				stopBlinking();
			}
		}
		else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action))
		{
			final String fileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
			// Only positions for the file behind the shown track are applied; a null or empty name
			// never matches because getCurrentUri returns an empty string when nothing is shown.
			if (isCurrentFile(fileName))
			{
				int position = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
				{
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				}
				if (audioCacheService != null)
				{
					// The live position is also saved in the cache, so reopening the episode later
					// resumes from it through restoreSeekPosition.
					audioCacheService.setProgress(fileName, position);
				}
			}
		}
		else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			// The now-playing text is not shown on this screen.
		}
		else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action))
		{
			// The default of -1 differs from any shown index, but showTrack ignores indexes with
			// no playlist item, so a missing extra leaves the screen unchanged.
			int trackIndex = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", -1);
			if (trackIndex != Podcast27184_Episode.this.trackIndex)
			{
				showTrack(trackIndex);
			}
		}
		else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action))
		{
			// The error is shown only while the playback service is bound.
			if (audioService != null)
			{
				showCacheStatus(CacheItem.CacheStatus.ERROR);
			}
		}
	}
}

/**
 * Receives download progress, cancel and error broadcasts. Each one is applied only when its
 * source uri equals the shown track's uri.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
	public FileDownloaderReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
			{
				long progress = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.TOTAL_BYTES", 0);
				// With a known total, the text reads as received bytes out of total and the bar
				// advances. For example, 5 MB of 20 MB shows both sizes and the bar at a quarter.
				if (totalBytes > 0)
				{
					showStatusText(FormatUtils.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both byte counts go through the same conversion, so the bar receives the int
					// values it takes while their ratio is kept.
					setDownloadProgress(FormatUtils.toProgressUnits(progress), FormatUtils.toProgressUnits(totalBytes));
				}
				else
				{
					// An unknown total, reported as 0 or missing, shows only the received size and
					// leaves the bar untouched.
					showStatusText(FormatUtils.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
			{
				showCacheStatus(CacheItem.CacheStatus.CANCELLED);
				hideDownloadProgress();
				updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					showStatusText(context.getString(R.string.error_message, errorMessage));
				}
				else
				{
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
				hideDownloadProgress();
				updateDownloadMenuItems();
			}
		}
	}
}

/**
 * Receives cache service broadcasts: the cache file was loaded, downloads started, finished, were
 * cancelled or failed, files were deleted, and statuses changed. Each branch except LOADED is
 * filtered to the shown track's uri.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	public AudioCacheServiceReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action))
		{
			String file = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
			// LOADED is filtered by file name instead of uri; only the cache file this screen
			// requested refreshes the menu.
			if (file != null && file.equals("Podcast27184_cache.dat"))
			{
				updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
			{
				updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
			{
				hideDownloadProgress();
				updateDownloadMenuItems();
				// When the download was requested with autoplay, playback starts right away
				// through startPlaybackService with this screen's track index; otherwise the track
				// is marked downloaded.
				if (intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false))
				{
					Intent playerIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					// Stores PLAYING in the cache, together with the service's position when the
					// service is already on this track.
					setCachePlaybackStatus(fromUri, CacheItem.CacheStatus.PLAYING);
					playerIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
					playerIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
					startPlaybackService(playerIntent);
				}
				else
				{
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					setCachePlaybackStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				}
			}
		}
		else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
			{
				showStatusText(context.getString(R.string.status_deleted));
				// "Deleted" stays visible for 4.5 seconds. The line is then restored from the live
				// service state when bound, otherwise from the cache status.
				if (handler != null)
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// Playing and paused take priority over the cache's own status,
							// because after a delete the cache would no longer report playback.
							if (audioService != null)
							{
								if (audioService.isPlaying())
								{
									showCacheStatus(CacheItem.CacheStatus.PLAYING);
								}
								else if (audioService.isPaused())
								{
									showCacheStatus(CacheItem.CacheStatus.PAUSED);
								}
								else if (audioCacheService != null)
								{
									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}
							}
							else if (audioCacheService != null)
							{
								showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
							}
							updateDownloadMenuItems();
						}
					}, 4500);
				}

				// The toast appears whether or not the delayed restore was scheduled.
				Toast.makeText(Podcast27184_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
			{
				showCacheStatus(CacheItem.CacheStatus.CANCELLED);
				updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					showStatusText(context.getString(R.string.error_message, errorMessage));
				}
				else
				{
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
				updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			String file = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
			if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
			{
				String status = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATUS");
				if (status != null)
				{
					// The status extra must be the exact name of a CacheStatus constant; valueOf
					// throws otherwise.
					CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
					showCacheStatus(cacheStatus);
					updateDownloadMenuItems();
				}
			}
		}
	}
}

/**
 * Prefers the cache service's own status for the uri and falls back to the given state only when
 * the cache reports NONE or is not bound. For example, a downloaded file that starts playing keeps
 * showing DOWNLOADED rather than PLAYING.
 */
private CacheItem.CacheStatus resolveCacheState(String fromUri, CacheItem.CacheStatus state)
{
	CacheItem.CacheStatus actualState = CacheItem.CacheStatus.NONE;
	if (audioCacheService != null)
	{
		actualState = audioCacheService.getStatus(fromUri);
	}
	return actualState == CacheItem.CacheStatus.NONE ? state : actualState;
}

/**
 * Starts as a mostly opaque white and is replaced by the toolbar theme's title color or the swatch
 * text color in applyToolbarColor.
 */
private int toolbarIconColor = 0xDFFFFFFF;
private int toolbarSwatchColor;
/**
 * A value of -1 means no swatch text color was given. In that case the toolbar theme attribute is
 * resolved, and its title color is used only if the attribute resolves to a nonzero resource;
 * otherwise the previous color stays.
 */
private void applyToolbarColor(int toolbarTextColor)
{
	if (toolbarTextColor == -1)
	{
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarIconColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
	}
	else
	{
		toolbarIconColor = toolbarTextColor;
	}

	ImageView playButton = (ImageView)findViewById(R.id.play);
	if (playButton != null)
	{
		// SRC_IN paints the icon's shape in the given color while keeping the icon's own
		// transparency.
		playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView pauseButton = (ImageView)findViewById(R.id.pause);
	if (pauseButton != null)
	{
		pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}

	TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
	if (timeCurrentView != null)
	{
		timeCurrentView.setTextColor(toolbarIconColor);
	}

	TextView statusView = (TextView)findViewById(R.id.status_text);
	if (statusView != null)
	{
		statusView.setTextColor(toolbarIconColor);
	}

	TextView timeTotalView = (TextView)findViewById(R.id.time_total);
	if (timeTotalView != null)
	{
		timeTotalView.setTextColor(toolbarIconColor);
	}

	TextView trackTextView = (TextView)findViewById(R.id.track_text);
	if (trackTextView != null)
	{
		trackTextView.setTextColor(toolbarIconColor);
	}

	TextView dateTextView = (TextView)findViewById(R.id.date_text);
	if (dateTextView != null)
	{
		dateTextView.setTextColor(toolbarIconColor);
	}

}

/**
 * The background color is applied to the controls and header only for a real swatch; the text and
 * icon colors are applied in every case.
 */
@Override
protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
{
	// -1 marks a missing swatch color, so the backgrounds keep their layout color.
	if (toolbarColor != -1)
	{
		toolbarSwatchColor = toolbarColor;

		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setBackgroundColor(toolbarSwatchColor);
		}

		LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
		if (episodeHeader != null)
		{
			episodeHeader.setBackgroundColor(toolbarSwatchColor);
		}
	}

	applyToolbarColor(toolbarTextColor);
}

/**
 * Shared by every instance of this activity because it is static.
 */
private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

/**
 * Replaced in onStart by the default play mode from preferences; the play button and context item
 * 15 start playback in this mode.
 */
private PlaybackMode playerType = PlaybackMode.STREAM;

/**
 * Filled in onStart from the playlist manager, adopted from the playback service, or replaced by
 * onNewIntent.
 */
private Playlist playlist;

private AudioService audioService;
/**
 * Bound turns true only once the connection arrives. Requested is set at bind time so a second
 * onStart cannot bind again before then. onStop clears both after unbinding.
 */
private boolean audioServiceBound;
private boolean audioServiceBindRequested;

/**
 * Follows the same bound and requested pattern as the playback service, for the cache service.
 */
private AudioCacheService audioCacheService;
private boolean audioCacheConnected;
private boolean audioCacheBindRequested;

/**
 * Each receiver is non-null only between onStart and onStop; the null checks keep registration and
 * unregistration paired.
 */
private AudioServiceReceiver audioServiceReceiver;
private FileDownloaderReceiver fileDownloaderReceiver;
private AudioCacheServiceReceiver audioCacheServiceReceiver;

/**
 * View fields are filled on first use by the helper methods; onStop clears only statusView and
 * seekBar.
 */
private ImageButton playButton;
private ImageButton pauseButton;
private SeekBar seekBar;
private TextView timeCurrentView;
private TextView timeTotalView;
private TextView statusView;
private ProgressBar downloadProgress;
private View buttonsView;

/**
 * Captured in onCreateOptionsMenu so broadcasts can toggle visibility later without rebuilding the
 * menu first.
 */
private MenuItem goToCurrentTrackItem;
private MenuItem downloadItem;
private MenuItem cancelDownloadItem;
private MenuItem deleteItem;

/**
 * Created on the thread that builds the activity and used to post the delayed status restore after
 * a delete.
 */
private final Handler handler = new Handler();

private final PlayClickListener playClickListener = new PlayClickListener();
private final PauseClickListener pauseClickListener = new PauseClickListener();

/**
 * Static and false as declared; it gates the download entries in both the options menu and the
 * context menu.
 */
private static boolean downloadsEnabled = false;

@Override
protected boolean getHandleCustomWindowColor()
{
	return false;
}

@Override
protected boolean isParentReachable()
{
	return parentChecker.isReachable(Podcast27184_Episode.this, "material");
}

@Override
public String[] getParentClassNamesArray()
{
	return getResources().getStringArray(R.array.activity_000_classes);
}

/**
 * Stays -1 until onCreate looks up this activity's index by its component name.
 */
int analyticsId = -1;

@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Podcast27184_activity_title);
}

@Override
protected String getActivityTypeForAnalytics()
{
	return "Podcast Episode";
}

/**
 * -1 means no track is shown. It changes in showTrack, only when the index has a playlist item,
 * and in onCreate from saved state.
 */
private int trackIndex = -1;

/**
 * When false, onCreateOptionsMenu removes the share item.
 */
private boolean shareEnabled = true;

/**
 * Shows exactly one of play and pause and points the container's click at the matching action.
 * With playing true, pause is visible and a tap on the container pauses; with false, play is
 * visible and a tap plays.
 */
private void updatePlayPauseButtons(boolean playing)
{
	if (playButton == null)
	{
		playButton = (ImageButton)findViewById(R.id.play);
	}

	if (pauseButton == null)
	{
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}

	if (buttonsView == null)
	{
		buttonsView = findViewById(R.id.buttons);
	}

	if (buttonsView != null)
	{
		// The container carries the click as well as the buttons, so a tap anywhere in the control
		// area toggles playback.
		buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
	}

	if (playButton != null)
	{
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
	}

	if (pauseButton != null)
	{
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
}

private void setCurrentTime(String currentTime)
{
	if (timeCurrentView == null)
	{
		timeCurrentView = (TextView)findViewById(R.id.time_current);
	}

	if (timeCurrentView != null)
	{
		timeCurrentView.setText(currentTime);
	}
}

private void setTotalTime(String totalTime)
{
	if (timeTotalView == null)
	{
		timeTotalView = (TextView)findViewById(R.id.time_total);
	}

	if (timeTotalView != null)
	{
		timeTotalView.setText(totalTime);
	}
}

/**
 * Sets the maximum before the progress so the new value is not capped by an old, smaller maximum.
 */
private void setDownloadProgress(int progress, int maxValue)
{
	if (downloadProgress == null)
	{
		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	}

	if (downloadProgress != null)
	{
		downloadProgress.setMax(maxValue);
		downloadProgress.setProgress(progress);
		// The bar hides once the download completes. For example, 100 of 100 hides it while 40 of
		// 100 keeps it visible.
		downloadProgress.setVisibility(progress < maxValue ? View.VISIBLE : View.GONE);
	}
}

private void hideDownloadProgress()
{
	if (downloadProgress == null)
	{
		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	}

	if (downloadProgress != null)
	{
		downloadProgress.setVisibility(View.GONE);
	}
}

private void showStatusText(String text)
{
	if (statusView == null)
	{
		statusView = (TextView)findViewById(R.id.status_text);
	}

	if (statusView != null)
	{
		statusView.setText(text);
	}
}

/**
 * STOPPED and READY clear the status line; every other status shows its label.
 */
private void showCacheStatus(CacheItem.CacheStatus status)
{
	if (statusView == null)
	{
		statusView = (TextView)findViewById(R.id.status_text);
	}

	if (statusView != null)
	{
		if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
		{
			statusView.setText("");
		}
		else
		{
			statusView.setText(status.getLabel(Podcast27184_Episode.this));
		}
	}
}

/**
 * Maps a playback state onto the controls. Playing refreshes the seek bar and restarts the
 * progress loop. Paused starts the blink. Stopped resets the bar. Preparing shows buffering only
 * for a remote item that is not in the cache.
 */
private void applyPlaybackState(AudioService.PlaybackState state)
{
	updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
	if (state == AudioService.PlaybackState.Playing)
	{
		updateSeekBar();

		stopBlinking();

		// When the cache knows the file, its status wins over PLAYING through resolveCacheState.
		showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
	}
	else if (state == AudioService.PlaybackState.Paused)
	{
		startBlinking();

		showCacheStatus(CacheItem.CacheStatus.PAUSED);
	}
	else if (state == AudioService.PlaybackState.Stopped)
	{
		resetProgress();

		stopBlinking();

		showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
	}
	else if (state == AudioService.PlaybackState.Preparing)
	{
		stopBlinking();

		// Preparing a local or cached item shows no buffering text, since there is nothing to
		// fetch.
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)))
			{
				showStatusText(getString(R.string.buffering));
			}
		}
	}
}

/**
 * Looks up the seek bar once and caches it; the lookup repeats after onStop clears the field.
 */
private SeekBar getSeekBar()
{
	if (seekBar == null)
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	}

	return seekBar;
}

/**
 * Puts the bar and the current time back to zero without touching the service or the saved cache
 * position.
 */
private void resetProgress()
{
	if (seekBar == null)
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	}

	if (seekBar != null)
	{
		seekBar.setProgress(0);
	}

	setCurrentTime("0:00");
}

/**
 * Does nothing until the playback service is bound. When the service is prepared and on this
 * track, the bar takes the service's duration and position, and the progress loop is scheduled
 * while it plays. Otherwise the bar shows the position saved in the cache, or zero.
 */
private void updateSeekBar()
{
	// The view is looked up again on every call instead of relying on the cached field.
	seekBar = (SeekBar)findViewById(R.id.seekbar);
	if (seekBar != null && audioService != null)
	{
		// The live branch needs both a matching playlist and the same current index. A different
		// track of the same playlist falls to the cached-position branch.
		boolean isPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
		boolean isPlaying = isPlaylist && audioService.currentTrackIndex == trackIndex;

		if (audioService.isPrepared() && isPlaying)
		{
			// The maximum comes from the service in the same units as getPosition; showTrack
			// multiplies the item's duration by 1000 to reach the same scale.
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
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
				// The first tick is scheduled one second later and progressUpdater reschedules
				// itself from then on.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			AudioItem currentItem = null;
			if (playlist != null)
			{
				currentItem = playlist.getItem(trackIndex);
			}
			boolean seekFromCache = false;
			if (audioCacheService != null && currentItem != null)
			{
				int progress = audioCacheService.getProgress(currentItem.uri);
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
				seekFromCache = true;
			}
			if (!seekFromCache)
			{
				seekBar.setProgress(0);
			}
		}

		// A new listener replaces any earlier one each time this method runs, so there is only
		// ever one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags act. Programmatic setProgress calls from broadcasts and the loop
				// are ignored, which keeps them from seeking the service.
				if (fromUser)
				{
					if (audioService != null)
					{
						boolean isPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
						boolean isPlaying = isPlaylist && audioService.currentTrackIndex == trackIndex;
						if (isPlaying)
						{
							// The service seeks only when it is on this track. Otherwise the
							// dragged position is just shown and saved, and startPlayback later
							// passes it as the start position through getSeekProgress.
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));
						if (audioCacheService != null)
						{
							// Saving on every drag step keeps the cache's position in step with
							// the bar, so restoreSeekPosition returns the same point later.
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		// The pause button shows only when the service is playing and is on this exact track.
		updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
	}
}

/**
 * Returns an empty string when there is no playlist or no item at trackIndex. Every receiver
 * checks for a non-empty uri first, so such a screen matches no broadcast.
 */
private String getCurrentUri()
{
	String fromUri = "";
	if (playlist != null)
	{
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			fromUri = audioItem.uri;
		}
	}
	return fromUri;
}

/**
 * Flips on each tick of the blink timer, so the time view alternates between visible and hidden.
 */
private boolean blinkVisible;
// Blinks the current time while playback is paused.
private PeriodicTask blinkTimer = new PeriodicTask(new Runnable()
{
	// Nothing happens until setCurrentTime has looked up the time view.
	@Override
	public void run()
	{
		if (timeCurrentView != null)
		{
			if (blinkVisible)
			{
				timeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	}
});

private void startBlinking()
{
	if (blinkTimer != null)
	{
		blinkTimer.start();
	}
}

private void stopBlinking()
{
	if (blinkTimer != null && timeCurrentView != null)
	{
		blinkTimer.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}
}

/**
 * Reads the service's position for the seek bar and reschedules itself every 1000 ms only while
 * the service plays. A paused service gets one final update and the loop ends; updateSeekBar
 * starts it again.
 */
private Runnable progressUpdater = new Runnable()
{
	@Override
	public void run()
	{
		if (seekBar != null && audioService != null)
		{
			// A stopped service ends the loop without touching the bar.
			if (audioService.isPlaying() || audioService.isPaused())
			{
				boolean isUpdatePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
				boolean isUpdateTrack = isUpdatePlaylist && audioService.currentTrackIndex == trackIndex;
				if (isUpdateTrack)
				{
					int progress = audioService.getPosition();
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

				// The loop keeps running while the service plays another track of the same
				// playlist, but writes the bar only for this screen's track.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}
};

@Override
protected boolean isDetailActivity()
{
	return true;
}

@Override
protected boolean isToolbarEnabled()
{
	return true;
}

/**
 * Shows the item at the given index and makes it the current trackIndex; an index with no item
 * changes nothing. Text fields, cache status and seek position are filled first. The playback
 * controls are then mirrored from the service's current state in the same way as
 * applyPlaybackState.
 */
private void showTrack(final int trackIndex)
{
	if (playlist != null)
	{
		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			// trackIndex must change before the lookups below, since getCurrentUri and the menu
			// updates read it.
			this.trackIndex = trackIndex;

			String title = audioItem.title;
			String text = audioItem.description;
			String dateStr = "";

			String dateText = audioItem.pubDate;
			if ((dateText != null) && (dateText.length() > 0))
			{
				// A parsed date is shown relative to now at minute resolution with abbreviations;
				// a date that cannot be parsed is shown as the raw text.
				Date date = DateParser.parse(dateText);
				Date now = new Date();
				if (date != null)
				{
					dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				}
				else
				{
					dateStr = dateText;
				}
			}

			TextView titleTextView = (TextView)findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				titleTextView.setText(title);
			}

			TextView trackTextView = (TextView)findViewById(R.id.track_text);
			if (this.trackIndex != -1 && playlist != null)
			{
				// The position text is one-based. For example, index 0 in a playlist of 12 shows
				// as 1 of 12.
				String suffix = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
				if (trackTextView != null)
				{
					trackTextView.setText(suffix);
					trackTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (trackTextView != null)
				{
					trackTextView.setVisibility(View.GONE);
				}
			}

			TextView dateTextView = (TextView)findViewById(R.id.date_text);
			if (dateStr != null && dateStr.length() > 0)
			{
				if (dateTextView != null)
				{
					dateTextView.setText(dateStr);
					dateTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (dateTextView != null)
				{
					dateTextView.setVisibility(View.GONE);
				}
			}

			TextView descriptionView = (TextView)findViewById(R.id.description_text);
			if (descriptionView != null)
			{
				if (text != null)
				{
					descriptionView.setText(text);
				}
				else
				{
					descriptionView.setText(getString(R.string.no_description));
				}
			}

			String artist = "";

			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistView = (TextView)findViewById(R.id.artist_text);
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
				if (artistView != null)
				{
					artistView.setText(artist);
					artistView.setVisibility(View.VISIBLE);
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
				if (artistView != null)
				{
					artistView.setVisibility(View.GONE);
				}
			}

			updateCacheStatus(audioItem.uri);
			restoreSeekPosition(audioItem.uri);

			// A duration of 0 or less leaves the total time and the bar's maximum as they were.
			if (audioItem.duration > 0)
			{
				setTotalTime(FormatUtils.formatDuration(audioItem.duration));

				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
				{
					// For example, a duration of 1800 sets a maximum of 1,800,000, in the same
					// units as the service positions written to the bar.
					seekBar.setMax(audioItem.duration * 1000);
				}
			}

			// Showing another track can change whether the shown track differs from the playing
			// one, so both menus are refreshed.
			updateGoToCurrentItem();

			updateDownloadMenuItems();

			// The play and pause buttons follow isPlaying, even when the service plays a different
			// track. The states below then apply the blink and status handling, with a stopped
			// service resetting the bar.
			if (audioService != null)
			{
				updatePlayPauseButtons(audioService.isPlaying());
				AudioService.PlaybackState svcState = audioService.getState();
				if (svcState == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();

					stopBlinking();

					showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
				}
				else if (svcState == AudioService.PlaybackState.Paused)
				{
					startBlinking();

					showCacheStatus(CacheItem.CacheStatus.PAUSED);
				}
				else if (svcState == AudioService.PlaybackState.Stopped)
				{
					resetProgress();

					stopBlinking();

					showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
				}
				else if (svcState == AudioService.PlaybackState.Preparing)
				{
					stopBlinking();

					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(this.trackIndex);
						if (currentItem != null)
						{
							if (currentItem.isRemote())
							{
								boolean buffered = false;
								if (audioCacheService != null)
								{
									buffered = audioCacheService.isCached(currentItem.uri);
								}
								if (!buffered)
								{
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}

			getActivityTitleForAnalytics();

			new StringBuilder("Podcast (").append(ThemeHelper.getActivityName(this, analyticsId)).append(")");
		}
	}
}

/**
 * Does nothing while the cache service is unbound.
 */
private void updateCacheStatus(final String file)
{
	if (audioCacheService != null)
	{
		showCacheStatus(audioCacheService.getStatus(file));
	}
}

/**
 * Only a positive saved position moves the bar; 0 or an unbound cache leaves it where it is.
 */
private void restoreSeekPosition(final String file)
{
	if (audioCacheService != null)
	{
		int position = audioCacheService.getProgress(file);
		// getSeekBar is called here for its lookup, which fills the seekBar field used on the next
		// line.
		if (position > 0 && getSeekBar() != null)
		{
			seekBar.setProgress(position);
			setCurrentTime(FormatUtils.formatTime(position));
		}
	}
}

/**
 * True only for a non-empty name equal to the shown track's uri.
 */
private boolean isCurrentFile(String fileName)
{
	boolean isCurrentFile = false;
	if (fileName != null && fileName.length() > 0)
	{
		String currentUri = getCurrentUri();
		if (fileName.equals(currentUri))
		{
			isCurrentFile = true;
		}
	}
	return isCurrentFile;
}

/**
 * Counts QUEUED and DOWNLOADING as in progress; it is always false while the cache service is
 * unbound.
 */
private boolean isDownloading(String uriToLoad)
{
	boolean downloading = false;
	if (audioCacheService != null)
	{
		CacheItem.CacheStatus cacheItem = audioCacheService.getStatus(uriToLoad);
		if (cacheItem == CacheItem.CacheStatus.QUEUED || cacheItem == CacheItem.CacheStatus.DOWNLOADING)
		{
			downloading = true;
		}
	}
	return downloading;
}

/**
 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download. Without a
 * cache service it returns false, so download entries stay hidden.
 */
private boolean isDownloadable(String uriToLoad)
{
	boolean downloadable = false;
	if (audioCacheService != null)
	{
		CacheItem.CacheStatus cacheItem = audioCacheService.getStatus(uriToLoad);
		if (cacheItem != CacheItem.CacheStatus.QUEUED && cacheItem != CacheItem.CacheStatus.DOWNLOADING && cacheItem != CacheItem.CacheStatus.DOWNLOADED && cacheItem != CacheItem.CacheStatus.PLAYING)
		{
			downloadable = true;
		}
	}

	return downloadable;
}

/**
 * Finishes first and then lets the base class handle back.
 */
@Override
public void onBackPressed()
{
	finish();

	super.onBackPressed();
}

/**
 * Inflates the menu and keeps references to the items that later broadcasts toggle. Share is
 * either forced into the toolbar with its icon or removed. The menu is then handed to the base
 * class with true as its third argument.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.podcast_episode_options_menu, menu);

	goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	downloadItem = menu.findItem(R.id.download);
	cancelDownloadItem = menu.findItem(R.id.cancel_download);
	deleteItem = menu.findItem(R.id.delete);

	// The share item is pinned as an action so it stays in the toolbar.
	if (shareEnabled)
	{
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
 * The go-to-current-track item is visible when the service holds a matching playlist whose current
 * index is set and differs from trackIndex. For example, the service on track 4 while track 2 is
 * shown makes it visible. The download, cancel and delete items need downloads enabled, a bound
 * cache and a playlist; otherwise all three hide.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	if (goToCurrentTrackItem != null)
	{
		if (playlist != null && audioService != null)
		{
			boolean isPlaylist = playlist.matches(audioService.getPlaylist());
			int trackPosition = playlist.getCurrentIndex();
			// -1 means the playlist has no current track, so there is nowhere to go.
			boolean goTo = isPlaylist && trackPosition != -1 && trackPosition != trackIndex;
			goToCurrentTrackItem.setVisible(goTo);
		}
		else
		{
			goToCurrentTrackItem.setVisible(false);
		}
	}

	// A remote, uncached item can offer download or cancel depending on its status; delete is
	// offered only for remote items already cached.
	if (downloadsEnabled && audioCacheService != null && playlist != null)
	{
		String currentUri = getCurrentUri();
		AudioItem audioItem = playlist.getItem(trackIndex);
		boolean downloadable = false;
		if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentUri))
		{
			downloadable = true;
		}

		if (downloadItem != null)
		{
			downloadItem.setVisible(downloadable ? isDownloadable(currentUri) : false);
		}

		if (cancelDownloadItem != null)
		{
			cancelDownloadItem.setVisible(downloadable ? isDownloading(currentUri) : false);
		}

		if (deleteItem != null)
		{
			deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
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
 * Download and delete fall back to starting the cache service with an action intent when it is not
 * bound; cancel needs the bound service. Stop and rewind act only while the service holds a
 * matching playlist.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean handled = false;
	switch (item.getItemId())
	{
		case R.id.preferences:
		{
			startActivity(new Intent(this ,PodcastPreferences.class));
			handled = true;
		}
		break;

		case R.id.download:
		{
			// Passes the shown track's uri with no autoplay, so the AUTOPLAY branch of the cache
			// receiver does not start playback.
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentUri(), false, false);
			}
			else
			{
				Intent downloadIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}

			handled = true;
		}
		break;

		case R.id.cancel_download:
		{
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentUri());
			}

			handled = true;
		}
		break;

		case R.id.delete:
		{
			if (audioCacheService != null)
			{
				audioCacheService.delete(getCurrentUri());
			}
			else
			{
				Intent deleteIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			handled = true;
		}
		break;

		// Stop goes through a service intent rather than a direct call, so the bound reference is
		// not needed.
		case R.id.stop:
		{
			if (isPlaylistPlaying())
			{
				Intent stopIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}

			handled = true;
		}
		break;

		case R.id.rewind:
		{
			if (isPlaylistPlaying())
			{
				// The service seeks to 0, and the saved progress of the playlist's current item,
				// the one the service is on, is reset. That item can differ from the shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}

				// The visible bar resets only when the shown track is the service's track;
				// otherwise it keeps that track's own position.
				if (getSeekBar() != null)
				{
					if (isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

			}
			handled = true;
		}
		break;

		// Builds share text from the title, then in brackets the artist, the album and the date,
		// then the uri. For example, artist A, album B and a parsed date give "Title (A, B, date)
		// uri". A date alone gives "Title (date) uri", and none of the three gives "Title uri".
		case R.id.share:
		{
			String shareText = "";
			String utterance = getTitle().toString();
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String title = audioItem.title;
					String subtitle = audioItem.artist;
					String category = audioItem.album;
					String dateText = audioItem.pubDate;
					boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
					boolean hasCategory = category != null && category.length() > 0;
					boolean hasDateText = dateText != null && dateText.length() > 0;
					// The date is added only when it parses. The bracket part is built only when
					// at least one of artist, album or date text is present.
					if (hasSubtitle || hasCategory || hasDateText)
					{
						utterance = title + " (";
						if (hasSubtitle)
						{
							utterance += subtitle;
							if (hasCategory)
							{
								utterance += ", " + category;
							}
							if (hasDateText)
							{
								Date date = DateParser.parse(dateText);
								if (date != null)
								{
									utterance += ", " + DateUtils.formatDateTime(Podcast27184_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else
						{
							if (hasCategory)
							{
								utterance += category;
								if (hasDateText)
								{
									Date date = DateParser.parse(dateText);
									if (date != null)
									{
										utterance += ", " + DateUtils.formatDateTime(Podcast27184_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
						}

						// This covers the case where only the date text exists, so no comma is
						// written before it.
						if (hasDateText && !hasSubtitle && !hasCategory)
						{
							Date date = DateParser.parse(dateText);
							if (date != null)
							{
								utterance += DateUtils.formatDateTime(Podcast27184_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						utterance += ")";
					}
					else
					{
						utterance = title;
					}

					// The uri is always appended after a single space.
					utterance += " ";

					utterance += audioItem.uri;

					shareText = utterance;
				}
			}
			else
			{
				// Without a playlist, the activity title is shared instead of episode details.
				shareText = utterance;
			}
			// The share text goes out as plain text through the system chooser, wrapped in the
			// listening_to string.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(shareIntent);
			handled = true;
		}
		break;

		// Jumps to the playlist's current track, or shows a toast when there is none or no
		// playlist.
		case R.id.goto_current_track:
		{
			int trackPosition = -1;
			if (playlist != null)
			{
				trackPosition = playlist.getCurrentIndex();
				if (trackPosition != -1)
				{
					showTrack(trackPosition);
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
			handled = true;
		}
		break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
	}
	return handled;
}

@Override
protected void onPause()
{
	super.onPause();
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

/**
 * The shown index is saved under "Track", and onCreate reads it back from the saved state.
 */
@Override
public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	outState.putInt("Track", trackIndex);
}

@Override
protected void onResume()
{
	super.onResume();
}

@Override
protected void onDestroy()
{
	super.onDestroy();
}

/**
 * Loads the playlist if needed and shows the saved index or the intent's TRACK_INDEX. It then
 * reads the play mode, binds both services once, and registers the three receivers. The closing
 * updateSeekBar only has an effect if the playback service is already bound.
 */
@Override
protected void onStart()
{
	super.onStart();

	// The playlist comes from the shared manager for this podcast, so every screen reading it sees
	// the same list.
	if (playlist == null)
	{
		playlist = Podcast27184_PlaylistManager.getPlaylist();
		playlist = Podcast27184_PlaylistManager.getPlaylist();
	}

	if (playlist != null)
	{
		// A trackIndex already set by saved state takes priority over the intent's extra.
		if (trackIndex != -1)
		{
			showTrack(trackIndex);
		}
		else
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				if (trackIndex != -1)
				{
					showTrack(trackIndex);
				}
			}
		}
	}

	// Read on every start, so a change made in the preferences screen applies on return.
	playerType = PodcastPreferences.getDefaultPlayMode(this);

	// The player type extra travels in the bind intent; BIND_AUTO_CREATE creates the service if it
	// is not running.
	if (!audioServiceBound && !audioServiceBindRequested)
	{
		audioServiceBindRequested = true;
		Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null, getApplicationContext(), AudioService.class);
		intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}

	// The cache binding is guarded the same way; its connection callback loads the cache file and
	// restores this track's status.
	if (!audioCacheConnected && !audioCacheBindRequested)
	{
		audioCacheBindRequested = true;
		Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
	}

	// onStop sets the receivers back to null, so each start registers fresh ones and each stop
	// unregisters them.
	if (audioServiceReceiver == null)
	{
		IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
		audioServiceFilter.addAction("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioServiceFilter.addAction("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED");
		audioServiceFilter.addAction("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED");
		audioServiceFilter.addAction("com.mivorio.dev640283.app692965.broadcast.ERROR");
		audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null)
		{
			registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
	}

	if (fileDownloaderReceiver == null)
	{
		IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED");
		fileDownloaderFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS");
		fileDownloaderFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED");
		fileDownloaderFilter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR");
		fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
		fileDownloaderReceiver = new FileDownloaderReceiver();
		if (fileDownloaderReceiver != null)
		{
			registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
		}
	}

	if (audioCacheServiceReceiver == null)
	{
		IntentFilter audioCacheServiceFilter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
		audioCacheServiceFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
		audioCacheServiceFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING");
		audioCacheServiceFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
		audioCacheServiceFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
		audioCacheServiceFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
		audioCacheServiceFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
		audioCacheServiceFilter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
		audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioCacheServiceReceiver = new AudioCacheServiceReceiver();
		if (audioCacheServiceReceiver != null)
		{
			registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
		}
	}

	// Needed when the service was already bound; on a first start it returns at once and the
	// connection callback performs the refresh.
	updateSeekBar();
}

/**
 * Saves the cache to its file, unbinds both services, unregisters the receivers, stops the blink
 * and clears the cached status and seek bar views.
 */
@Override
protected void onStop()
{
	super.onStop();

	// The save runs before unbinding so the bound reference can still be used. An unbound cache is
	// reached by starting the service with a save intent and the same file name.
	if (audioCacheService != null)
	{
		audioCacheService.startSave("Podcast27184_cache.dat");
	}
	else
	{
		Intent saveCacheIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
		saveCacheIntent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", "Podcast27184_cache.dat");
		startService(saveCacheIntent);
	}

	// The requested flag counts too, because bindService registered the connection even if the
	// callback has not arrived yet.
	if (audioServiceBound || audioServiceBindRequested)
	{
		unbindService(audioServiceConnection);
		audioServiceBound = false;
		audioServiceBindRequested = false;
		audioService = null;
	}

	if (audioCacheConnected || audioCacheBindRequested)
	{
		unbindService(audioCacheConnection);
		audioCacheConnected = false;
		audioCacheBindRequested = false;
		audioCacheService = null;
	}

	// Unregistering here matches the registration in onStart, so broadcasts stop while the screen
	// is not visible.
	if (audioServiceReceiver != null)
	{
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}

	if (fileDownloaderReceiver != null)
	{
		unregisterReceiver(fileDownloaderReceiver);
		fileDownloaderReceiver = null;
	}

	if (audioCacheServiceReceiver != null)
	{
		unregisterReceiver(audioCacheServiceReceiver);
		audioCacheServiceReceiver = null;
	}

	// Stopping the timer and forcing the time visible keeps a stop in the hidden phase from
	// leaving the time invisible on the next start.
	if (blinkTimer != null)
	{
		blinkTimer.stop();
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// These are cleared so the next lookups reach the current views.
	statusView = null;
	seekBar = null;
}

/**
 * Sends the intent as a start command and then binds with the same intent when not yet bound. When
 * already bound, only the seek bar is refreshed.
 */
private void startPlaybackService(Intent intent)
{
	// Need to start the playback service first, then bind to it.
	startService(intent);
	// Setting the requested flag makes onStop unbind this connection even if the callback never
	// arrives.
	if (!audioServiceBound)
	{
		audioServiceBindRequested = true;
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}
	else
	{
		updateSeekBar();
	}
}

/**
 * Pauses only when the service holds a matching playlist and is on this track. The cache status is
 * set to PAUSED before the pause intent is sent.
 */
private void pausePlayback()
{
	if (audioService != null && playlist != null)
	{
		boolean isPlaying = false;
		{
			boolean isPlaylist = playlist.matches(audioService.getPlaylist());
			boolean isTrack = audioService.currentTrackIndex == trackIndex;
			isPlaying = isPlaylist && isTrack;
		}

		if (isPlaying)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
}

/**
 * Stores the service's current position together with the status when the service is on this
 * track. It does nothing without a uri, cache service or playlist.
 */
private void setCachePlaybackStatus(String fromUri, CacheItem.CacheStatus status)
{
	if (fromUri == null || audioCacheService == null || playlist == null) return;

	// -1 stands for no position, so the status is stored alone unless the service is on this
	// track. When it is, isCurrentTrackPlaying has already confirmed audioService is bound before
	// getPosition is read.
	int seekProgress = -1;
	if (isCurrentTrackPlaying())
	{
		seekProgress = audioService.getPosition();
	}
	if (seekProgress != -1)
	{
		audioCacheService.setProgressAndStatus(fromUri, seekProgress, status);
	}
	else
	{
		audioCacheService.setStatus(fromUri, status);
	}
}

/**
 * Returns the bar's value, or 0 when there is no bar; startPlayback sends it as the start
 * position.
 */
private int getSeekProgress()
{
	int progress = 0;
	SeekBar seekBar = getSeekBar();
	if (seekBar != null)
	{
		progress = seekBar.getProgress();
	}
	return progress;
}

/**
 * Recomputes the download, cancel and delete visibility and changes only items whose visibility
 * differs. It invalidates the menu only when something changed, so frequent progress broadcasts do
 * not rebuild it every time.
 */
private void updateDownloadMenuItems()
{
	boolean menuDirty = false;

	if (audioCacheService != null && playlist != null)
	{
		String fromUri = getCurrentUri();
		AudioItem currentItem = playlist.getItem(trackIndex);
		boolean downloadable = false;
		if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(fromUri))
		{
			downloadable = true;
		}

		if (downloadItem != null)
		{
			boolean visible = downloadItem.isVisible();
			boolean newVisible = downloadable ? isDownloadable(fromUri) : false;
			if (visible != newVisible)
			{
				menuDirty = true;
				downloadItem.setVisible(newVisible);
			}
		}

		if (cancelDownloadItem != null)
		{
			boolean visible = cancelDownloadItem.isVisible();
			boolean newVisible = downloadable ? isDownloading(fromUri) : false;
			if (visible != newVisible)
			{
				menuDirty = true;
				cancelDownloadItem.setVisible(newVisible);
			}
		}

		if (deleteItem != null)
		{
			boolean visible = deleteItem.isVisible();
			boolean newVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentUri());
			if (visible != newVisible)
			{
				menuDirty = true;
				deleteItem.setVisible(newVisible);
			}
		}
	}
	else
	{
		if (downloadItem != null && downloadItem.isVisible())
		{
			downloadItem.setVisible(false);
			menuDirty = true;
		}
		if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
		{
			cancelDownloadItem.setVisible(false);
			menuDirty = true;
		}
		if (deleteItem != null && deleteItem.isVisible())
		{
			deleteItem.setVisible(false);
			menuDirty = true;
		}
	}

	if (menuDirty)
	{
		supportInvalidateOptionsMenu();
	}
}

/**
 * True whenever the service's playlist matches and its current index equals trackIndex, whether it
 * is playing, paused or stopped.
 */
private boolean isCurrentTrackPlaying()
{
	boolean isPlaying = false;
	if (audioService != null && playlist != null)
	{
		boolean isPlaylist = playlist.matches(audioService.getPlaylist());
		boolean isTrack = audioService.currentTrackIndex == trackIndex;
		isPlaying = isPlaylist && isTrack;
	}
	return isPlaying;
}

/**
 * Compares playlists only, not tracks or playback state.
 */
private boolean isPlaylistPlaying()
{
	boolean isPlaylist = false;
	if (audioService != null && playlist != null)
	{
		isPlaylist = playlist.matches(audioService.getPlaylist());
	}
	return isPlaylist;
}

/**
 * Applies the same visibility rule as onPrepareOptionsMenu and invalidates the menu only when the
 * visibility changes.
 */
private void updateGoToCurrentItem()
{
	if (goToCurrentTrackItem != null)
	{
		boolean visible = goToCurrentTrackItem.isVisible();
		// For example, trackIndex 2 while the playlist's current index is 5 gives true; equal
		// indexes or an unset trackIndex give false.
		boolean goTo = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
		if (visible != goTo)
		{
			goToCurrentTrackItem.setVisible(goTo);

			supportInvalidateOptionsMenu();
		}
	}
}

/**
 * The item IDs match those added in onCreateContextMenu: 11 download and play, 12 download, 13
 * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
{
	boolean handled = false;
	switch (item.getItemId())
	{
		// The fallback intent asks for autoplay, which the cache receiver turns into playback when
		// the download finishes.
		case 11:
		{
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentUri(), false, true);
			}
			else
			{
				Intent downloadIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}

			getActivityTitleForAnalytics();

			handled = true;
		}
		break;

		case 12:
		{
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentUri(), false, false);
			}
			else
			{
				Intent downloadIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}

			handled = true;
		}
		break;

		case 13:
		{
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentUri());
			}

			handled = true;
		}
		break;

		case 19:
		{
			if (audioCacheService != null)
			{
				audioCacheService.delete(getCurrentUri());
			}
			else
			{
				Intent deleteIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			handled = true;
		}
		break;

		case 14:
		{
			// Stream always streams regardless of the preference, while play at 15 uses the mode
			// read in onStart.
			startPlayback(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();

			handled = true;
		}
		break;

		case 15:
		{
			startPlayback(playerType);
			getActivityTitleForAnalytics();

			handled = true;
		}
		break;

		case 16:
		{
			// Pause acts only for this track; pausePlayback checks the same condition again before
			// sending the intent.
			if (isCurrentTrackPlaying())
			{
				pausePlayback();
			}

			handled = true;
		}
		break;

		case 17:
		{
			if (isPlaylistPlaying())
			{
				Intent stopIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}

			handled = true;
		}
		break;

		case 18:
		{
			// Performs the same rewind as the options item: it resets the service, the current
			// item's saved progress and, for the shown track, the bar.
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null)
				{
					if (isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

			}
			handled = true;
		}
		break;

		default:
			handled = super.onContextItemSelected(item);
			break;
	}
	return handled;
}

/**
 * An invalid index or a missing playlist returns at once. A bound service first receives this
 * playlist and autostart. Local and asset items play immediately. Remote items play from the cache
 * when downloaded, are streamed in STREAM mode, and in any other mode are downloaded when their
 * status allows.
 */
private void startPlayback(PlaybackMode mode)
{
	// isValidIndex rejects -1, so nothing starts before a track is shown.
	if (playlist == null || !playlist.isValidIndex(trackIndex))
	{
		return;
	}

	// The playlist is handed over before any play intent, so the service's TRACK_INDEX refers to
	// this list.
	if (audioService != null)
	{
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setAutoStart(true);
	}

	AudioItem audioItem = playlist.getItem(trackIndex);
	if (audioItem != null)
	{
		// Local and asset items need no cache check and start from the bar's current position.
		if (audioItem.isLocal() || audioItem.isAsset())
		{
			Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
			// The start position comes from the bar, which holds the restored or dragged position,
			// and is saved to the cache so both agree.
			int seekTo = getSeekProgress();
			playIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
			if (audioCacheService != null)
			{
				audioCacheService.setProgress(audioItem.uri, seekTo);
			}
			showCacheStatus(CacheItem.CacheStatus.PLAYING);
			startPlaybackService(playIntent);
		}
		else
		{
			// Live streams fall outside this branch, and a missing cache service is reported with
			// a toast instead of playing.
			if (!audioItem.type.isLiveStream() && audioItem.isRemote())
			{
				if (audioCacheService != null)
				{
					boolean isDownloaded = audioCacheService.isCached(audioItem.uri);
					if (isDownloaded)
					{
						Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekProgress();
						playIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(audioItem.uri, seekTo);
						// The label shows STREAMING only when the service is already streaming
						// this same file; otherwise it shows PLAYING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
						{
							showCacheStatus(CacheItem.CacheStatus.STREAMING);
						}
						else
						{
							showCacheStatus(CacheItem.CacheStatus.PLAYING);
						}
						startPlaybackService(playIntent);
					}
					else
					{
						// STREAM mode plays the remote uri directly without downloading it first.
						if (mode == PlaybackMode.STREAM)
						{
							Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(audioItem.uri, seekTo);
							// If the service already plays this file from local storage, the label
							// stays PLAYING; otherwise it shows STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal())
							{
								showCacheStatus(CacheItem.CacheStatus.PLAYING);
							}
							else
							{
								showCacheStatus(CacheItem.CacheStatus.STREAMING);
							}
							startPlaybackService(playIntent);
						}
						else
						{
							// No download is started while one is queued or running, or once the
							// file is downloaded or playing.
							if (isDownloadable(audioItem.uri))
							{
								final String fromUri = audioItem.uri;
								if (fromUri != null && fromUri.length() > 0)
								{
									// Downloads need external storage; without it a toast explains
									// why nothing happens.
									if (StorageUtils.isExternalStorageAvailable())
									{
										// The current position is saved before the download, so
										// playback after it can start from the same point.
										audioCacheService.setProgress(audioItem.uri, getSeekProgress());
										if (!audioCacheService.download(fromUri, false, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}

/**
 * Replaces the stored intent so later getIntent calls see the new one, adopts a fresh playlist
 * when the manager has one, and shows the new TRACK_INDEX if it is given.
 */
@Override
protected void onNewIntent(Intent intent)
{
	if (intent != null)
	{
		setIntent(intent);
		// A null playlist from the manager keeps the current one rather than clearing the screen.
		Playlist newPlaylist = Podcast27184_PlaylistManager.getPlaylist();
		if (newPlaylist != null)
		{
			playlist = newPlaylist;
		}
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1)
		{
			showTrack(trackIndex);
		}
	}
}

@Override
protected void setContentView()
{
	setContentView(R.layout.audio_episode_main);
}

/**
 * Builds the playback context menu for the play, pause and container views. A remote, uncached
 * item offers download, cancel, stream, pause and stop according to its status. A local or cached
 * item offers play, pause and stop. Rewind and delete are added in both cases, and nothing is
 * added without a bound cache and a playlist.
 */
@Override
public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
{
	super.onCreateContextMenu(menu, view, menuInfo);
	if (menu != null)
	{
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a bound cache service or a playlist, only the header title is set.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentUri()))
			{
				if (downloadsEnabled && isDownloadable(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				// Cancel appears while a download is queued or running, even when downloads are
				// disabled.
				if ((isDownloading(getCurrentUri())))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered only when nothing is in flight for the file. For example, a
				// status of NONE or CANCELLED allows it, while DOWNLOADING or PAUSED does not.
				boolean streamable = false;
				{
					if (audioCacheService == null)
					{
						streamable = false;
					}
					else
					{
						CacheItem.CacheStatus currentStatus = audioCacheService.getStatus(getCurrentUri());
						if (currentStatus == CacheItem.CacheStatus.STREAMING || currentStatus == CacheItem.CacheStatus.DOWNLOADING || currentStatus == CacheItem.CacheStatus.DOWNLOADED || currentStatus == CacheItem.CacheStatus.PLAYING || currentStatus == CacheItem.CacheStatus.PAUSED)
						{
							streamable = false;
						}
						else
						{
							streamable = true;
						}
					}
				}

				if (streamable)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Pause needs the service to be both on this track and playing; stop also accepts
				// a paused service.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Play is offered unless this exact track is playing now.
				if (audioService != null)
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}

			// Rewind appears only once the bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete appears for any cached file, whichever branch above ran.
			if (audioCacheService.isCached(getCurrentUri()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
}

/**
 * Skips an ID that is already in the menu, so each entry appears at most once per build.
 */
private static void addMenuItem(ContextMenu menu, int itemId, int titleResourceId)
{
	if (menu.findItem(itemId) == null)
	{
		menu.add(0, itemId, 0, titleResourceId);
	}
}

/**
 * Wires the play, pause and container views to their click listeners and the context menu, and
 * looks up the analytics index. It restores trackIndex from saved state, loads the ad banner,
 * routes volume keys to music and applies the theme's toolbar colors.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	setToolbarTitle(R.string.Podcast27184_activity_title);

	// The listeners set here are later swapped on the container by updatePlayPauseButtons; the
	// buttons themselves keep their own.
	if (playButton == null)
	{
		playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null)
	{
		playButton.setOnClickListener(playClickListener);
		registerForContextMenu(playButton);
	}
	if (pauseButton == null)
	{
		pauseButton = (ImageButton)findViewById(R.id.pause);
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

	// The index is looked up once per instance by this podcast's component name.
	if (analyticsId == -1)
	{
		analyticsId = ThemeHelper.getActivityIndex(this, "com.mivorio.dev640283.app692965.Podcast27184");
	}

	// The restored index is shown by onStart once the playlist is loaded.
	if (savedInstanceState != null)
	{
		trackIndex = savedInstanceState.getInt("Track");
		if (playlist != null && trackIndex != -1)
		{
			showTrack(trackIndex);
		}
	}

	// The intent's TRACK_INDEX is used only when no index was restored.
	if (playlist != null && trackIndex == -1)
	{
		Intent intent = this.getIntent();
		if (intent != null)
		{
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			playlist = Podcast27184_PlaylistManager.getPlaylist();
			showTrack(trackIndex);
		}
	}

	// The banner is placed into the content ad container from the layout.
	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdHelper.loadBanner(this, contentAdLayout);

	// Volume keys adjust the music stream while this screen is in front, even when nothing is
	// playing.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// Passing -1 applies the toolbar theme's title color before any swatch arrives through
	// onToolbarSwatchReady.
	applyToolbarColor(-1);
}

}
