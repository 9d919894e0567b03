/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services, AudioService for playing and AudioCacheService for the local copy, its status and its
 * saved position. onStart loads the shared playlist, shows the track picked by saved state or the
 * TRACK_INDEX extra, binds both services and registers three broadcast receivers; onStop saves the
 * cache, unbinds and unregisters. The receivers and ServiceConnections feed service events into
 * the same UI updaters: play/pause buttons, seek bar, status text and the download, cancel, delete
 * and goto-track menu items. Play, pause, stop and download requests go out as startService
 * intents or direct service calls keyed by trackIndex and player type 2.
 */
package com.mivorio.dev640283.app692965;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast27179_Episode extends MivorioActivity
{
	/**
	 * Static gate for downloading: while it is false, onCreateContextMenu adds neither download
	 * item (11, 12) and onPrepareOptionsMenu hides the download, cancel and delete options items.
	 */
	private static boolean canDownload = false;

	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static ParentChecker parentNavigator = new ParentChecker();

	/**
	 * Reacts to playback broadcasts from the audio service; it is registered in onStart and
	 * unregistered in onStop, so it only updates the screen while the activity is started.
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
				String playbackState = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev640283.app692965.extra.CURRENT_ITEM");
				// Only a type-2 player whose playlist's current item is the displayed track, and
				// is the same item the broadcast names, updates the detailed state; any other
				// state change means this track is not the one playing, so the else branch resets
				// the screen to idle.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must name a PlaybackState constant, since a null or unknown
					// name makes valueOf throw.
					boolean playing = (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing);
					updatePlayPauseButtons(playing);
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						startBlinking();
						// Shows the cache's own status for the file (for example DOWNLOADED),
						// falling back to PLAYING when the cache is unbound or reports NONE.
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						showCacheStatus(CacheStatus.PAUSED);
					}
					else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							// Buffering is announced only for a remote item that is not in the
							// cache, or when the cache service is not bound and that can't be
							// checked.
							if (item != null && item.isRemote() && (audioCache == null || !audioCache.isCached(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}
					// Playback starting can move the playlist's current index, so the goto-track
					// item is re-evaluated then.
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
				// Positions for other files are ignored; a match moves the seek bar and also
				// stores the position in the cache, so a later visit restores it through
				// updateDownloadProgress.
				if (isCurrentFile(filename))
				{
					int seekPos = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(FormatUtils.formatTime(seekPos));
					}
					if (audioCache != null)
						audioCache.setProgress(filename, seekPos);
				}
			}
			else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				;
			else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local trackIndex shadows the field, which is reached through the outer
				// instance; a missing extra gives -1, which showTrack ignores because the playlist
				// has no item there.
				int trackIndex = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast27179_Episode.this.trackIndex)
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action))
			{
				// The error label is shown only while the audio service is bound.
				if (audioService != null)
					showCacheStatus(CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Plays the displayed track in streamMode, the default play mode read from preferences on
	 * every onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		private PlayClickListener()
		{
		}

		@Override
		public final void onClick(View view)
		{
			playWithMode(streamMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the displayed track is the one the service is playing; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		private PauseClickListener()
		{
		}

		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Looks the seek bar up once and keeps it; onStop clears the field, so the next call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader; every branch first
	 * checks that FROM_URI equals the displayed track's URI, so downloads of other episodes leave
	 * this screen alone.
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
				if (fromUri != null && fromUri.length() > 0)
				{
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev640283.app692965.extra.TOTAL_BYTES", 0L);
						// With a known total the text reads "x of y" and the progress bar is
						// shown; a total of 0 means the size is unknown, so only the bytes so far
						// are shown and the bar is not touched.
						if (totalBytes > 0L)
						{
							setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Progress and max go through the same toProgressUnits conversion so
							// the two ints stay comparable on the ProgressBar.
							int progress = FormatUtils.toProgressUnits(progressBytes);
							int max = FormatUtils.toProgressUnits(totalBytes);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches max: progress 500 of
								// max 500 gives GONE, 499 of 500 keeps it VISIBLE.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusMessage(FormatUtils.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri))
					{
						showCacheStatus(CacheStatus.CANCELLED);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					String currentUri = getCurrentUri();
					if (fromUri.equals(currentUri))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE extra is shown inside the error_message
						// string; otherwise the generic ERROR label is used.
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheStatus.ERROR);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Handles cache service broadcasts: cache loaded, download started, finished or cancelled,
	 * file deleted, errors and status changes; except for LOADED, each branch acts only when the
	 * file is the displayed track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action))
			{
				String savedStateFile = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
				if (savedStateFile != null)
				{
					// LOADED is relevant only for this activity's cache file, the one requested in
					// cacheConnection and saved in onStop.
					if (savedStateFile.equals("Podcast27179_cache.dat"))
						updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromFile = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0)
				{
					String currentUri = getCurrentUri();
					if (fromFile.equals(currentUri))
						updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
				// the menu refreshed, then the track either starts playing (AUTOPLAY extra) or is
				// marked DOWNLOADED.
				String fromFileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromFileName != null && fromFileName.length() > 0)
				{
					String currentUri = getCurrentUri();
					if (fromFileName.equals(currentUri))
					{
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);
						updateDownloadMenuItems();
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							// The play intent targets the displayed trackIndex with player type 2;
							// PLAYING is shown straight away, before the service reports its own
							// state.
							Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							showCacheStatus(CacheStatus.PLAYING);
							if (fromFileName != null && audioCache != null && playlist != null)
							{
								int pos = -1;
								// With no service on this track, pos stays -1 and only the status
								// is written, leaving the stored progress as it was.
								if (isCurrentTrackActive())
									pos = audioService.getPosition();
								if (pos != -1)
									audioCache.setProgressAndStatus(fromFileName, pos, CacheStatus.PLAYING);
								else
									audioCache.setStatus(fromFileName, CacheStatus.PLAYING);
							}
							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
							startAudioIntent(playIntent);
						}
						else
						{
							showCacheStatus(CacheStatus.DOWNLOADED);
							// Same position handling as the autoplay branch, but the stored status
							// is DOWNLOADED.
							if (fromFileName != null && audioCache != null && playlist != null)
							{
								int pos = -1;
								if (isCurrentTrackActive())
									pos = audioService.getPosition();
								if (pos != -1)
									audioCache.setProgressAndStatus(fromFileName, pos, CacheStatus.DOWNLOADED);
								else
									audioCache.setStatus(fromFileName, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					String currentUri = getCurrentUri();
					if (fileName.equals(currentUri))
					{
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							// The "deleted" text stays for 4.5 seconds, then the runnable posted
							// to handler puts back the real status and menu state.
							handler.postDelayed(new Runnable()
							{

								@Override
								public void run()
								{
									// Service state wins over the cache status, so a track that is
									// still playing or paused shows that after its file is
									// removed; with no service, the cache's status for the file is
									// shown.
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showCacheStatus(CacheStatus.PLAYING);
										else if (audioService.isPaused())
											showCacheStatus(CacheStatus.PAUSED);
										else if (audioCache != null)
											showCacheStatus(audioCache.getStatus(getCurrentUri()));
									}
									else if (audioCache != null)
									{
										showCacheStatus(audioCache.getStatus(getCurrentUri()));
									}
									updateDownloadMenuItems();
								}
							}
					    		, 4500L);
						}
						// The toast appears at once, while the status text change above waits for
						// the delay.
						Toast.makeText(Podcast27179_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					String currentUri = getCurrentUri();
					if (fileName.equals(currentUri))
					{
						showCacheStatus(CacheStatus.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					String currentUri = getCurrentUri();
					if (fileName.equals(currentUri))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							showCacheStatus(CacheStatus.ERROR);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILE");
				if (fileName != null && fileName.length() > 0)
				{
					String currentUri = getCurrentUri();
					if (fileName.equals(currentUri))
					{
						String cacheStatus = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATUS");
						if (cacheStatus != null)
						{
							// The STATUS extra must name a CacheStatus constant, since an unknown
							// name makes valueOf throw.
							CacheStatus status = CacheStatus.valueOf(cacheStatus);
							showCacheStatus(status);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Prefers the cache's status for the file and uses otherStateToMatch only when there is none:
	 * cache DOWNLOADED gives DOWNLOADED; cache unbound or NONE with PLAYING passed gives PLAYING.
	 */
	private CacheStatus resolveCacheState(String fileName, CacheStatus otherStateToMatch)
	{
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCache != null)
			cacheStatus = audioCache.getStatus(fileName);
		if (cacheStatus == CacheStatus.NONE)
			cacheStatus = otherStateToMatch;
		return cacheStatus;
	}

	/**
	 * Color.WHITE asks for the toolbar theme's title color; if the theme has no toolbar_theme
	 * attribute the previous tintColor stays. The chosen tint is applied to the play and pause
	 * icons and the five text views of the control area; onCreate calls this with WHITE and
	 * onToolbarSwatchReady with the swatch's title color.
	 */
	private void applyToolbarColor(int foregroundColor)
	{
		if (foregroundColor == Color.WHITE)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				tintColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
			tintColor = foregroundColor;
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	/**
	 * Always starts the service so it keeps running beyond the binding, then binds if not yet
	 * bound; an already bound service gets an immediate UI refresh, while a new binding refreshes
	 * in onServiceConnected.
	 */
	private void startAudioIntent(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			// Marking the bind as pending lets onStop unbind even before the connection callback
			// arrives.
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	/**
	 * Skips ids already in the menu, so branches that can add the same item (for example 16 or 17)
	 * never create duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int stringId)
	{
		if (menu.findItem(menuItemId) == null)
		{
			menu.add(Menu.NONE, menuItemId, Menu.NONE, stringId);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its label.
	 */
	private void showCacheStatus(CacheStatus messageType)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (messageType != CacheStatus.STOPPED && messageType != CacheStatus.READY)
				statusText.setText(messageType.getLabel(this));
			else
				statusText.setText("");
		}
	}

	/**
	 * Chooses how to start the displayed track: local or asset items play at once; remote items
	 * that are not live streams play from the cache when cached, stream when mode is STREAM, or
	 * otherwise start a download with autoplay if isStreamable allows it. Each path that plays
	 * first stores the seek bar position in the cache and passes it as SEEK_TO, so playback
	 * resumes where the bar stands.
	 */
	private void playWithMode(final PlaybackMode mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The service is given this playlist and player type before the PLAY intent, so the
			// TRACK_INDEX in the intent refers to this playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoStart(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocal() || item.isAsset())
				{
					Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
					// The seek bar's progress is in the units of its max (the service duration, or
					// item duration times 1000), and the same value becomes both SEEK_TO and the
					// stored progress.
					int progress = getSeekPosition();
					playIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", progress);
					if (audioCache != null)
						audioCache.setProgress(item.uri, progress);
					showCacheStatus(CacheStatus.PLAYING);
					startAudioIntent(playIntent);
				}
				else if (!item.type.isLiveStream() && item.isRemote())
				{
					if (audioCache != null)
					{
						if (audioCache.isCached(item.uri))
						{
							Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
							int progress = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", progress);
							audioCache.setProgress(item.uri, progress);
							// A cached file is labelled STREAMING when the service is still
							// streaming this same file, otherwise PLAYING.
							if (audioService != null && 
									isCurrentFile(audioService.getCurrentItem().uri) && 
									audioService.isStreaming())
								showCacheStatus(CacheStatus.STREAMING);
							else
								showCacheStatus(CacheStatus.PLAYING);
							startAudioIntent(playIntent);
						}
						else
						{
							if (mode == PlaybackMode.STREAM)
							{
								Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
								int progress = getSeekPosition();
								playIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", progress);
								audioCache.setProgress(item.uri, progress);
								// Streaming an uncached file is labelled PLAYING only when the
								// service is already playing this file from local storage.
								if (audioService != null && 
										isCurrentFile(audioService.getCurrentItem().uri) && 
										audioService.isPlayingLocal())
									showCacheStatus(CacheStatus.PLAYING);
								else
									showCacheStatus(CacheStatus.STREAMING);
								startAudioIntent(playIntent);
							}
							else if (isStreamable(item.uri))
							{
								String fileName = item.uri;
								if (fileName != null && fileName.length() > 0)
								{
									// A download needs external storage; without it only a toast
									// is shown and nothing is queued.
									if (StorageUtils.isExternalStorageAvailable())
									{
										audioCache.setProgress(item.uri, getSeekPosition());
										// The third argument true matches the AUTOPLAY true that
										// menu item 11 sends, so the DOWNLOADED broadcast later
										// starts playback.
										boolean ok = audioCache.download(fileName, false, true);
										if (!ok)
											Toast.makeText(Podcast27179_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(Podcast27179_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
						Toast.makeText(Podcast27179_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, and points the click on the whole buttons
	 * area at the opposite action: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * True when the cache is bound and the file is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * for example a file with status NONE or PAUSED gives true, and an unbound cache gives false.
	 */
	private boolean isStreamable(String fileName)
	{
		boolean isStreamable = false;
		if (audioCache != null)
		{
			CacheStatus status = audioCache.getStatus(fileName);
			if (status != CacheStatus.QUEUED && 
					status != CacheStatus.DOWNLOADING && 
					status != CacheStatus.DOWNLOADED && 
					status != CacheStatus.PLAYING)
				isStreamable = true;
		}
		return isStreamable;
	}

	/**
	 * Makes trackIndex the displayed track and refreshes every view from its AudioItem, the cache
	 * and the service state; an index with no item, such as -1, returns before trackIndex changes.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		this.trackIndex = trackIndex;
		String itemName = item.title;
		String description = item.description;
		String pubDate = "";
		if (item.pubDate != null && item.pubDate.length() > 0)
		{
			// A parseable date is shown relative to now at minute resolution with abbreviations;
			// an unparseable one is shown as the raw string.
			Date date = DateParser.parse(item.pubDate);
			Date now = new Date();
			if (date != null)
			{
				CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				pubDate = relativeDate.toString();
			}
			else
				pubDate = item.pubDate;
		}
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(itemName);
		textView = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			// The index is shown one-based: index 0 in a 12-item playlist reads as x_of_y with 1
			// and 12.
			String trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(trackNumber);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
			textView.setVisibility(View.GONE);
		textView = (TextView)findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(pubDate);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null)
			textView.setVisibility(View.GONE);
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null)
		{
			if (description != null)
				textView.setText(description);
			else
				textView.setText(getString(R.string.no_description));
		}
		textView = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		// artist is set to an empty string, so the else branch runs and the artist heading, line
		// and text are hidden.
		String artist = "";
		if (artist.length() > 0)
		{
			if (textView != null)
				textView.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
		// Status and saved position come from the cache; when it is not bound yet, cacheConnection
		// repeats these steps once it connects.
		updateStatusFor(item.uri);
		updateDownloadProgress(item.uri);
		// Unknown durations (0 or less) leave the total time and seek bar max unchanged; duration
		// 90 gives a max of 90000.
		if (item.duration > 0)
		{
			setTotalTimeText(FormatUtils.formatDuration(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoItem();
		updateDownloadMenuItems();
		// Mirrors the state handling in AudioServiceReceiver, so a freshly shown track matches
		// what the service is doing.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState audioState = audioService.getState();
			if (audioState == AudioService.PlaybackState.Playing)
			{
				refreshPlaybackUi();
				startBlinking();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
			}
			else if (audioState == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				showCacheStatus(CacheStatus.PAUSED);
			}
			else if (audioState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
			}
			else if (audioState == AudioService.PlaybackState.Preparing)
			{
				startBlinking();
				if (playlist != null)
				{
					item = playlist.getItem(this.trackIndex);
					if (item != null && item.isRemote() && (audioCache == null || !audioCache.isCached(item.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
		getActivityTitleForAnalytics();
		String title = "Podcast (" + ThemeHelper.getActivityName(Podcast27179_Episode.this, analyticsId) + ")";
	}

	/**
	 * True when the service is bound and plays a playlist that matches this one, whatever track it
	 * is on.
	 */
	private boolean isPlaylistActive()
	{
		boolean activePlaylist = (audioService != null && playlist != null && 
				playlist.matches(audioService.getPlaylist()));
		return activePlaylist;
	}

	/**
	 * False when the cache is unbound; otherwise true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		boolean queuedOrDownloading = false;
		if (audioCache != null)
		{
			CacheStatus status = audioCache.getStatus(fileName);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
				queuedOrDownloading = true;
		}
		return queuedOrDownloading;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the displayed track index.
	 */
	private boolean isCurrentTrackActive()
	{
		boolean selectedTrackIsActive = (audioService != null && playlist != null && 
				playlist.matches(audioService.getPlaylist()) && 
				audioService.currentTrackIndex == trackIndex);
		return selectedTrackIsActive;
	}

	/**
	 * Null or empty names never match, so an empty URI from getCurrentUri cannot be mistaken for a
	 * current file.
	 */
	private boolean isCurrentFile(String filename)
	{
		boolean currentFile;
		currentFile = (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
		return currentFile;
	}

	/**
	 * Acts only when the service is on this playlist and track; the cache is marked PAUSED before
	 * the PAUSE intent so the status survives a restart.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean isActive = (playlist.matches(audioService.getPlaylist()) && 
					audioService.currentTrackIndex == trackIndex);
			if (isActive)
			{
				if (audioCache != null)
					audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				Intent pauseIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	private void setStatusMessage(String statusMessage)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(statusMessage);
	}

	/**
	 * Sets download, cancel and delete visibility from the cache state of the displayed track and
	 * redraws the menu only when a visibility actually changed; with no cache or playlist all
	 * three are hidden.
	 */
	private void updateDownloadMenuItems()
	{
		boolean changed = false;
		if (audioCache != null && playlist != null)
		{
			String fileName = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable means a remote item not yet in the cache; download also needs
			// isStreamable, cancel needs a queued or running download.
			boolean downloadable = (item != null && item.isRemote() && 
					!audioCache.isCached(fileName));
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = (downloadable && 
						isStreamable(fileName));
				if (visible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (downloadable && isQueuedOrDownloading(fileName));
				if (visible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = (item != null && item.isRemote() && audioCache.isCached(getCurrentUri()));
				if (visible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		}
		else
		{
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
			supportInvalidateOptionsMenu();
	}

	/**
	 * Returns 0 when the seek bar view is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void updateStatusFor(String fileName)
	{
		if (audioCache != null)
			showCacheStatus(audioCache.getStatus(fileName));
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri()
	{
		String fileName = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				fileName = item.uri;
		}
		return fileName;
	}

	/**
	 * Restores the saved playback position from the cache onto the seek bar and time text; a
	 * stored 0 leaves both as they are.
	 */
	private void updateDownloadProgress(String fileName)
	{
		if (audioCache != null)
		{
			int progress = audioCache.getProgress(fileName);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatTime(progress));
				}
			}
		}
	}

	/**
	 * Compares the goto-track item's current visibility with whether the service plays this
	 * playlist at an index other than the displayed one, and invalidates the menu only on a
	 * change.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			boolean shouldBeVisible = (gotoTrackItem.isVisible());
			boolean changed = false;
			boolean visible = (audioService != null && trackIndex != -1 && 
					isPlaylistActive() && playlist != null && 
					playlist.getCurrentIndex() != trackIndex);
			if (visible != shouldBeVisible)
			{
				gotoTrackItem.setVisible(visible);
				changed = true;
			}
			if (changed)
				supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Flipped by the blinker on every run to alternate the elapsed-time text between visible and
	 * invisible.
	 */
	private boolean blinkOn;

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Puts the seek bar at 0 and the elapsed time at "0:00".
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-finds the seek bar and fills it either from the service, when it is prepared and on the
	 * displayed track, or from the cache's saved position; then installs the drag listener and
	 * updates the buttons. Nothing happens while the service is unbound.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean activePlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
				boolean currentItemActive = (activePlaylist && audioService.currentTrackIndex == trackIndex);
				if (audioService.isPrepared() && currentItemActive)
				{
					seekBar.setMax(audioService.getDuration());
					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration > 0)
					{
						setTotalTimeText(FormatUtils.formatTime(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progress updater only while playing; a paused track
					// shows its position once.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					AudioItem currentItem = null;
					boolean selectedItem = (playlist != null);
					if (selectedItem)
						currentItem = playlist.getItem(trackIndex);
					if (audioCache != null && currentItem != null)
					{
						int savedPosition = audioCache.getProgress(currentItem.uri);
						if (savedPosition > 0)
						{
							seekBar.setProgress(savedPosition);
							setCurrentTimeText(FormatUtils.formatTime(savedPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}
				// Reacts only to user drags: it seeks the service when this track is active, and
				// always updates the time text and stores the position in the cache, so a later
				// play starts from the dragged point.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								boolean activePlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
								boolean currentItemActive = (activePlaylist && audioService.currentTrackIndex == trackIndex);
								if (currentItemActive)
									audioService.seekTo(progress);
								setCurrentTimeText(FormatUtils.formatTime(progress));
								if (audioCache != null)
									audioCache.setProgress(getCurrentUri(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar)
					{
					}
				});
				// currentItemActive keeps the playing state from showing the pause button for a
				// different track.
				boolean playing = (audioService.isPlaying() && currentItemActive);
				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * Stops toggling without changing the time text's current visibility.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Needs currentTimeText already looked up by setCurrentTimeText; before that nothing starts.
	 */
	private void startBlinking()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stays -1 until onCreate looks up the activity index, which is then used in the title built
	 * by showTrack.
	 */
	int analyticsId;

	/**
	 * Index of the displayed item in playlist; -1 means nothing is shown, and it is saved under
	 * "Track".
	 */
	private int trackIndex;

	private MenuItem gotoTrackItem;
	private boolean showShareItem;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private ProgressBar downloadProgress;
	private MenuItem deleteItem;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Default play mode for the play button and item 15, reloaded from preferences on every
	 * onStart.
	 */
	private PlaybackMode streamMode;
	/**
	 * Created in the constructor and used only to post the delayed status restore after a
	 * deletion.
	 */
	private final Handler handler;
	/**
	 * Current tint for the playback controls, set by applyToolbarColor.
	 */
	private int tintColor;

	private Playlist playlist;

	private PauseClickListener pauseClickListener;

	private PlayClickListener playClickListener;

	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	/**
	 * True between bindService and either the connection callback or onStop, so onStart doesn't
	 * bind twice.
	 */
	private boolean audioBinding;

	/**
	 * True once onServiceConnected has a service; reset on disconnect and in onStop.
	 */
	private boolean audioBound;

	private AudioCacheService audioCache;

	/**
	 * Same pair of flags for the cache service binding.
	 */
	private boolean cacheConnected;
	private boolean cacheBinding;
	
	/**
	 * Last toolbar swatch color, kept after being painted onto the header and controls.
	 */
	private int swatchColor;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Podcast27179_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Reconciles playlists when the audio service connects: if this activity has a playlist, a
	 * matching one from the service replaces it, a different one is replaced only while the
	 * service is idle, and an empty one is simply replaced; without a playlist of its own, the
	 * activity adopts the service's playlist when it belongs to this activity class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			ServiceBinder binder = (ServiceBinder) boundService;
			audioService = (AudioService)binder.service.get();
			if (audioService != null)
			{
				audioBound = true;
				refreshPlaybackUi();
				if (playlist != null)
				{
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() != 0)
					{
						if (playlist.matches(p))
						{
							// Taking the service's instance shares its current index and state
							// with this screen.
							playlist = p;
						}
						else
						{
							// A different playlist that is preparing, playing or paused is left
							// running.
							if (p.state != AudioService.PlaybackState.Preparing && 
									p.state != AudioService.PlaybackState.Playing && 
									p.state != AudioService.PlaybackState.Paused)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					// Paused on the displayed track: blinking is stopped, as in the receiver's
					// Paused case.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (item.isSameAs(currentItem))
							{
								stopBlinking();
							}
						}
					}
				}
				else
				{
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() > 0)
					{
						if (audioService.getPlayerType() == 2)
						{
							String currentClass = getClass().getName();
							// The service's playlist is adopted when its class name equals this
							// class's name or contains the stored fragment, and showTrack then
							// jumps to its current index.
							if (currentClass.equals(p.className) || currentClass.contains(p.classNameFragment))
							{
								playlist = p;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The service reference is cleared, so every later check treats playback as inactive.
			audioBound = false;
			audioService = null;
		}
	};
	
	/**
	 * When the cache service connects, this activity's cache file is requested (its LOADED
	 * broadcast later refreshes the menu) and the displayed track's status, saved position and
	 * menu items are refreshed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService)
		{
			ServiceBinder binder = (ServiceBinder) boundService;
			audioCache = (AudioCacheService)binder.service.get();
			cacheConnected = true;
			if (audioCache != null)
			{
				audioCache.requestCache("Podcast27179_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateStatusFor(item.uri);
						boolean selectedTrackActive = false;
						if (audioService != null)
						{
							selectedTrackActive = (playlist.matches(audioService.getPlaylist()) && 
									audioService.currentTrackIndex == trackIndex);
						}
						// the service keeps the position of the track it is playing itself
						if (!selectedTrackActive)
							updateDownloadProgress(item.uri);
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheConnected = false;
			audioCache = null;
		}
	};

	/**
	 * Runs periodically while started to alternate the elapsed-time text between VISIBLE and
	 * INVISIBLE.
	 */
	private PeriodicTask blinker = new PeriodicTask(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkOn)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service position onto the seek bar every second while playing; when paused it
	 * updates once and stops rescheduling, and it stops entirely once onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null)
				return;
			if (audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean activePlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
					boolean currentItemActive = (activePlaylist && audioService.currentTrackIndex == trackIndex);
					// A service playing another track keeps the loop alive without touching this
					// track's bar.
					if (currentItemActive)
					{
						int position = audioService.getPosition();
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(FormatUtils.formatTime(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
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
	protected boolean isParentReachable()
	{
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String parentClasses[] = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	/**
	 * Sets the defaults that later code relies on: no track (-1), share item on, STREAM mode until
	 * onStart reads preferences, and both click listeners created once so updatePlayPauseButtons
	 * can swap them.
	 */
	public Podcast27179_Episode()
	{
		analyticsId = -1;
		trackIndex = -1;
		showShareItem = true;
		streamMode = PlaybackMode.STREAM;
		handler = new Handler();
		// Initial tint, kept when applyToolbarColor gets WHITE and the theme has no toolbar_theme
		// attribute.
		tintColor = -536870913;
		playClickListener = new PlayClickListener();
		pauseClickListener = new PauseClickListener();
	}

	@Override
	public void onBackPressed()
	{
		// finish() runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the context items added in onCreateContextMenu: 11 download and play, 12 download,
	 * 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case 14: // '\016'
			// Stream forces STREAM mode regardless of preference, while play (15) uses streamMode.
			playWithMode(PlaybackMode.STREAM);
			getActivityTitleForAnalytics();
			break;

		case 15: // '\017'
			playWithMode(streamMode);
			getActivityTitleForAnalytics();
			break;

		case 12: // '\f'
			// Without a bound cache the request goes as a DOWNLOAD intent; AUTOPLAY false only
			// stores the file.
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, false);
			else
			{
				Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case 11: // '\013'
			// Same as 12 but with autoplay, so the DOWNLOADED broadcast starts playback.
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, true);
			else
			{
				Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			break;

		case 13: // '\r'
			// Cancelling needs the bound cache; unbound, the item does nothing.
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			break;

		case 19: // '\023'
			if (audioCache != null)
				audioCache.delete(getCurrentUri());
			else
			{
				Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;

		case 17: // '\021'
			if (isPlaylistActive())
			{
				// Stop is sent only when the service plays this playlist, even if on another
				// track.
				Intent stopIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;

		case 18: // '\022'
			if (isPlaylistActive())
			{
				// Rewinds the service's current item, which may differ from the displayed one; its
				// stored progress becomes 0, and the seek bar is reset only when that item is the
				// displayed track.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCache.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case 16: // '\020'
			// Pause only reaches the service when the displayed track is the active one.
			if (isCurrentTrackActive())
				pausePlayback();
			break;

		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Wires the play, pause and buttons views to click listeners and context menus, restores
	 * trackIndex, loads the banner ad and applies the initial tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast27179_activity_title);
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		if (analyticsId == -1)
			analyticsId = ThemeHelper.getActivityIndex(Podcast27179_Episode.this, "com.mivorio.dev640283.app692965.Podcast27179");
		if (savedInstanceState != null)
		{
			// Restores the index saved by onSaveInstanceState; with no playlist set yet, onStart
			// shows it later.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		// Only runs when a playlist already exists with no track; otherwise onStart reads
		// TRACK_INDEX.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27179_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyToolbarColor(Color.WHITE);
	}

	/**
	 * Built on each long press of the play, pause or buttons views; nothing is added unless the
	 * cache is bound and a playlist exists, and each item depends on cache status and whether the
	 * displayed track is the service's active one.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// This local canDownload shadows the static field; the class-qualified name below
				// reads the static flag.
				boolean canDownload = (item != null && item.isRemote() && !audioCache.isCached(getCurrentUri()));
				if (canDownload)
				{
					if (Podcast27179_Episode.canDownload && isStreamable(getCurrentUri()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					boolean canStream = false;
					if (audioCache != null)
					{
						CacheStatus status = audioCache.getStatus(getCurrentUri());
						// Streaming is offered unless the file is already streaming, downloading,
						// downloaded, playing or paused.
						canStream = !(status == CacheStatus.STREAMING || 
								status == CacheStatus.DOWNLOADING || 
								status == CacheStatus.DOWNLOADED || 
								status == CacheStatus.PLAYING || 
								status == CacheStatus.PAUSED);
					}
					if (canStream)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if (audioService != null)
				{
					// A cached or local item gets play unless it is the active track and already
					// playing.
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				// Rewind is offered only once the seek bar shows some progress.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				if (audioCache.isCached(getCurrentUri()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so the update methods can
	 * toggle them later, and shows share as a toolbar action or removes it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		// The blinker is stopped so it doesn't keep running after the activity goes away.
		if (blinker != null)
			blinker.stop();
		super.onDestroy();
	}

	/**
	 * Reuses this activity for a new episode: the playlist is refreshed from the manager when it
	 * has one, and a TRACK_INDEX other than -1 is shown.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist p = Podcast27179_PlaylistManager.getCurrentPlaylist();
			if (p != null)
				playlist = p;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.preferences:
			startActivity(new Intent(Podcast27179_Episode.this, PodcastPreferences.class));
			break;

		// Jumps to the playlist's current index, or toasts when there is none (-1) or no playlist.
		case R.id.goto_current_track:
			if (playlist != null)
			{
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1)
					showTrack(trackIndex);
				else
					Toast.makeText(Podcast27179_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(Podcast27179_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.delete:
			if (audioCache != null)
				audioCache.delete(getCurrentUri());
			else
			{
				Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;

		case R.id.download:
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, false);
			else
			{
				Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case R.id.cancel_download:
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			break;

		case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				if (audioCache != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCache.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case R.id.stop:
			if (isPlaylistActive())
			{
				Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		// Builds "title (artist, album, date) uri" from whichever parts exist: artist "A", no
		// album and a parseable date give "Ep (A, date) uri"; an unparseable date is left out, and
		// with no parts there are no parentheses.
		case R.id.share:
			String shareText = "";
			String title = getTitle().toString();
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null)
				{
					String shareItemTitle = currentItem.title;
					String artistText = currentItem.artist;
					String albumText = currentItem.album;
					String pubDate = currentItem.pubDate;
					boolean hasArtist = (artistText != null && artistText.length() > 0);
					boolean hasAlbum = (albumText != null && albumText.length() > 0);
					boolean hasDate = (pubDate != null && pubDate.length() > 0);
					if (hasArtist || hasAlbum || hasDate)
					{
						StringBuilder parenText = new StringBuilder();
						if (hasArtist)
						{
							parenText.append(artistText);
							if (hasAlbum)
							{
								parenText.append(", ");
								parenText.append(albumText);
							}
							if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									parenText.append(", ");
									parenText.append(DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						}
						else if (hasAlbum)
						{
							parenText.append(albumText);
							if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									parenText.append(", ");
									parenText.append(DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						}
						else if (hasDate)
						{
							Date date = DateParser.parse(pubDate);
							if (date != null)
							{
								parenText.append(DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						}
						shareItemTitle = shareItemTitle + " (" + parenText.toString() + ")";
					}
					shareText = shareItemTitle + " " + currentItem.uri;
				}
			}
			else
			{
				// With no playlist the activity title is shared instead of an episode.
				shareText = title;
			}
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		    sharingIntent.setType("text/plain");
		    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
		    		getString(R.string.listening_to, shareText));
		    startActivity(sharingIntent);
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

	/**
	 * Sets goto-track visible when the service plays this playlist at a known index other than the
	 * displayed one, and download, cancel and delete visibility by the same rules as
	 * updateDownloadMenuItems, all hidden while canDownload is false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean activePlaylist = (playlist.matches(audioService.getPlaylist()));
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(activePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
		if (canDownload && audioCache != null && playlist != null)
		{
			boolean downloadable;
			String fileName = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			downloadable = (item != null && item.isRemote() && !audioCache.isCached(fileName));
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && isStreamable(fileName));
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCache.isCached(getCurrentUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back under "Track" in onCreate.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist, shows the track, reads the play mode, binds the audio and cache
	 * services, registers the three receivers and refreshes the playback UI; the flags and null
	 * checks stop a repeated onStart from binding or registering twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if (playlist == null)
		{
			playlist = Podcast27179_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast27179_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// A known trackIndex (from saved state or earlier use) wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// The START intent binds with player type 2; audioBinding blocks a second bind until
		// onStop.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent start = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null, getApplicationContext(), AudioService.class);
			start.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
			bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheConnected && !cacheBinding)
		{
			cacheBinding = true;
			Intent start = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(start, cacheConnection, Context.BIND_AUTO_CREATE);
		}
        if (audioReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640283.app692965.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
        }
        if (fileDownloaderReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev640283.app692965.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
        }
        // Runs before the service connects, so only the seek bar lookup happens; the real refresh
        // comes from onServiceConnected.
        refreshPlaybackUi();
	}

	/**
	 * Saves this activity's cache file, unbinds both services, unregisters all three receivers and
	 * drops cached view references; the flags are reset so the next onStart binds again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (audioCache != null)
		{
			audioCache.startSave("Podcast27179_cache.dat");
		}
		else
		{
			// Without a bound cache the save is requested by a SAVE_CACHE intent naming the same
			// file.
			Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev640283.app692965.extra.FILENAME", "Podcast27179_cache.dat");
			startService(intent);
		}
		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheConnected || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBinding = false;
			audioCache = null;
		}
        if (audioReceiver != null)
        {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null)
        {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
        }
		// Clearing these forces fresh lookups after restart and makes progressUpdater stop at its
		// next run.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A swatch of -1 leaves the header and controls backgrounds as they are; the title color is
	 * applied as tint in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
    	if (swatchColor != -1)
    	{
    		this.swatchColor = swatchColor;
    		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
    		if (musicControls != null)
    			musicControls.setBackgroundColor(swatchColor);
    		LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
    		if (episodeHeader != null)
    			episodeHeader.setBackgroundColor(swatchColor);
    	}
    	applyToolbarColor(titleColor);
    }
}
