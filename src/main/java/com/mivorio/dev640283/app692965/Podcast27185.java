/*
 * Shows a podcast episode list in a RecyclerView and drives playback, offline caching, ringtone
 * setting and track-info dialogs for it. The playlist is either built at once from resource arrays
 * or, when Playlist.isExpandable says so, loaded or expanded by the Podcast27185_PlaylistManager
 * service, whose broadcasts reach PlaylistManagerReceiver and replace the playlist field. onStart
 * binds AudioService and AudioCacheService and registers four broadcast receivers, and onStop
 * saves the playlist, cancels the cache sync and undoes each binding and registration. Playback
 * commands reach AudioService as start-service intents, while CacheSyncTask matches cache entries
 * against files on storage and the service's current item. Permission flows park the chosen sound
 * type and track index in pendingPermissionType and pendingTrackIndex until a result callback uses
 * them.
 */
package com.mivorio.dev640283.app692965;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Podcast.
 */
public class Podcast27185 extends MivorioActivity
		implements View.OnClickListener,
		PodcastListAdapter.ItemClickListener,
		PodcastListAdapter.ContextMenuListener {

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper only while it is still -1, and
	 * the share paths use it to get the display name for the fallback text.
	 */
	int themeColor = -1;

	/**
	 * -1 in both fields means no request is pending. handleStoragePermission and
	 * requestWriteSettingsPermission set them, and onActivityResult and onRequestPermissionsResult
	 * read them and then reset both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * When true, the next audio service connection or refreshPlaylistView call starts track 0 and
	 * clears it. onCreate resets it to false on every creation.
	 */
	private boolean startPlaybackPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is kept across recreation
	 * through the saved bundle.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays describe a playlist that the manager service must load or
	 * expand instead of one built in place; onRestart and onStop only touch the manager when it is
	 * set.
	 */
	private boolean playlistExpandable;
	/**
	 * True when a progress display was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshProgressShowing;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * One Toast is reused, so a quick series of repeat-mode changes replaces the text on screen
	 * instead of queueing several toasts.
	 */
	private Toast statusToast = null;
	private MenuItem refreshMenuItem;

	/**
	 * Null until it is built or loaded. It can be swapped for the service's own instance on
	 * connection or for the manager's copy on a LOADED or EXPANDED broadcast.
	 */
	private Playlist playlist;

	/**
	 * Last message put in the track title view; it is saved and shown again in onCreate.
	 */
	private String statusText;
	/**
	 * True while the info dialog should be on screen; both dialog buttons clear it, and a saved
	 * true value makes onCreate pass a max age of 0 to the playlist load.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The trackInfo strings are filled by setTrackInfo, bound to the dialog in onPrepareDialog and
	 * kept across recreation; an empty or null value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the uri of the last live stream whose lookup gave no metadata; isNewBadHtml compares
	 * against it so a second info request for that stream skips the lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose info is being fetched; when non-null it is saved, and after recreation onCreate
	 * sets needInfo from it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	Cancellable trackInfoLoader;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Current background pass over the cache; startCacheSync replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * cacheBindRequested is set before bindService and cacheServiceBound on connection; onStart
	 * binds only when both are false, and onStop unbinds when either is true so a bind still in
	 * flight is also released.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Null until cacheServiceConnection connects; several context menu actions fall back to
	 * sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheIndex pendingTrackInfo;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int unsetTrackIndex = -536870913;
	private int unsetScrollIndex = -536870913;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Same request/bound pair as the cache service flags, guarding bindService for AudioService.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;

	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Only updated when the swatch color is not -1.
	 */
	private int toolbarSwatch;

	/**
	 * All three start false, and the ringtone, notification and alarm menu handlers only act when
	 * their flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Gates the Share entry both when the context menu is built and when it is chosen.
	 */
	private boolean shareEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
	 * removed.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private boolean shareMenuEnabled = true;

	/**
	 * Static and false by default; populateContextMenu only offers the download entries when it is
	 * true.
	 */
	private static boolean offlineCacheEnabled = false;

	/**
	 * Restores dialog, status and refresh state from the bundle, then gets a playlist. When the
	 * manager is not already loading, an expandable playlist is requested from its saved file,
	 * while any other playlist is built at once from four resource arrays. When a load is already
	 * running, only the refresh flags are set (on a fresh start) and progress is shown if it is
	 * expanding. Last it routes volume keys to the music stream, loads the ad banner and stores
	 * the display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast27185_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		boolean needInfo = false;

		// These keys must match the ones written in onSaveInstanceState; a missing key reads back
		// as null, false or the given default.
		if (savedInstanceState != null) {
			showingTrackInfo     = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml          = savedInstanceState.getString("LastBad7Html");

			trackInfoItem        = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending lookup makes the playlist load below ask for a max age of 0 instead
			// of one day.
			if (trackInfoItem != null) {
				needInfo = true;
			}
			trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText           = savedInstanceState.getString("StatusText");

			// The title view is refreshed at once so a status message survives rotation.
			if (statusText != null) {
				showStatusText(statusText);
			}

			refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded          = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		startPlaybackPending = false;

		// Skipping this branch while the manager is busy avoids a second load; the running one
		// reports to the receiver registered in onStart.
		if (!Podcast27185_PlaylistManager.isLoading(this)) {
			// Get playlist. Try to load existing playlist. Otherwise create from resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27185_track_types, R.array.Podcast27185_track_files);
			if (playlistExpandable) {
				// Load the saved playlist file.
				refreshNeeded = true;
				// MAX_AGE_MILLISECS_DAY is 24 × 60 × 60,000 = 86,400,000 ms. It is passed only
				// when no info dialog is showing or being fetched; in either of those cases 0 is
				// passed.
				startPlaylistLoad(!showingTrackInfo && !needInfo ? MAX_AGE_MILLISECS_DAY : 0);
			}
			else {
				// Build playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same path, kind, shuffle mode, repeat mode and item class are used by
				// expandPlaylist, so both routes describe the playlist the same way.
				builder.path = "Podcast27185/podcast_playlist_692965_640283_27185";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
						R.array.Podcast27185_track_files,
						R.array.Podcast27185_track_titles,
						R.array.Podcast27185_track_descriptions,
						R.array.Podcast27185_track_types);
				trackBuilder.kind = Playlist.PlaylistKind.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27185_Episode";
				playlist = trackBuilder.build();
				// On this first call refreshPlaylistView creates the adapter with the new
				// playlist.
				refreshPlaylistView();
			}
		}
		else {
			// Only a fresh start recomputes these flags; after recreation the values read from the
			// bundle stay.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27185_track_types, R.array.Podcast27185_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows the progress again when an expansion started earlier is still running.
			if (Podcast27185_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad banner.
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Store display rotation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// The stored rotation stays -1 when the window manager reports no default display.
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27185_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return false;
	}

	/**
	 * The shared static checker decides reachability with the "material" key.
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
	 * Handles the return from the system write-settings screen. If writing is now allowed and a
	 * request was parked, it goes on to the storage permission step with the stored type and
	 * index. Otherwise the parked request is dropped. super is called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						handleStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					// Permission denied.
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id. Play hands the playlist to the service and sends its
	 * play action with the current index and player type 2. Previous and Next go through the
	 * service only when it holds this playlist; otherwise they move the local playlist's cursor
	 * and only redraw the list, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {

			// Play
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Falls back to index 0 when no playlist exists yet.
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
				startService(intent);
				String eventName = getAnalyticsEventName();
				String contentType = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {

			// Pause
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {

			// Stop
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {

			// Previous item.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {

			// Next item.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {

			// Shuffle mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) {

			// Repeat mode.
			Playlist.RepeatMode mode = getRepeatMode();
			// Each click moves one step around OFF → ONE_TRACK → ALL_TRACKS → OFF and shows the
			// matching toast through setRepeatMode.
			switch (mode) {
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

	/**
	 * The menu item id carries the track index (populateContextMenu passes trackIndex as the item
	 * id) and the group id names the action. An id of -1 or an unknown group is passed to super.
	 * The ringtone, notification and alarm groups first need the write-settings right and then the
	 * storage permission before setAsSound runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		// Get the index associated with the item.
		final int index = item.getItemId();
		if (index != -1) {
			handled = true;

			// Get submenu associated with item.
			switch (item.getGroupId()) {

				// Without the write-settings right the user is asked first; onActivityResult then
				// continues with handleStoragePermission.
				case CAB_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(REQUEST_PERMISSIONS_SET_RINGTONE_FROM_URI, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_PERMISSIONS_SET_RINGTONE_FROM_URI, index);
						}
					}
					break;

				case CAB_GROUP_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(REQUEST_PERMISSIONS_SET_NOTIFICATION_FROM_URI, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_PERMISSIONS_SET_NOTIFICATION_FROM_URI, index);
						}
					}
					break;

				case CAB_GROUP_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(REQUEST_PERMISSIONS_SET_ALARM_SOUND_FROM_URI, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_PERMISSIONS_SET_ALARM_SOUND_FROM_URI, index);
						}
					}
					break;

				// When the built text equals listening_to with an empty argument (the item had
				// neither title nor uri), the app display name is put in instead.
				case CAB_GROUP_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String text = buildNowPlayingText(item1);
								if (text.equals(getString(R.string.listening_to, ""))) {
									text = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Only records the item and opens the progress dialog; onPrepareDialog for
				// DLG_GETTING_TRACK_INFO starts the real lookup.
				case CAB_GROUP_INFO:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							item2.type.isLiveStream();
							trackInfoItem = item2;
							showDialog(DLG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Download-and-play passes true as the last download argument, or AUTOPLAY true in
				// the intent. AudioCacheServiceReceiver starts playback when a DOWNLOADED or
				// ALREADY_IN_CACHE broadcast carries AUTOPLAY true for a uri in this playlist.
				case CAB_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						// Only remote items that are not live streams can be downloaded.
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true);
							}
							else {
								Intent intent2 = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", item2.uri);
								intent2.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
								startService(intent2);
							}

							String eventName = getAnalyticsEventName();
							String contentType = getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as the case above but with autoplay false in both the direct call and the
				// intent.
				case CAB_GROUP_DOWNLOAD_ONLY:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, false);
							}
							else {
								Intent intent2 = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", item2.uri);
								intent2.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
								startService(intent2);
							}
						}
					}
					break;

				// Cancelling needs a bound cache service; there is no intent fallback here.
				case CAB_GROUP_DOWNLOAD_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;

				// Stream and Play both go through playTrackAt, which resumes from the cache's
				// stored progress.
				case CAB_GROUP_STREAM: {
					playTrackAt(index);

					String eventName = getAnalyticsEventName();
					String contentType = getActivityTitleForAnalytics();
					break;
				}

				case CAB_GROUP_PLAY: {
					playTrackAt(index);

					String eventName = getAnalyticsEventName();
					String contentType = getActivityTitleForAnalytics();
					break;
				}

				// Pause and Stop only act when this playlist is the service's and the index is its
				// current track; other choices are ignored.
				case CAB_GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setAutoStart(true);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case CAB_GROUP_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setAutoStart(true);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// When the item is the service's current track it seeks to 0 and clears the stored
				// progress; otherwise only the stored progress is cleared, and only when the cache
				// service is bound. The list is redrawn whenever either branch ran so the progress
				// display updates.
				case CAB_GROUP_REWIND:
					if (audioService != null && playlist != null) {
						boolean playingThisTrack = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setAutoStart(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String uri = playlist.getUri(index);
								audioCacheService.setProgress(uri, 0);
							}
							playingThisTrack = true;
						}
						else if (audioCacheService != null) {
							String uri = playlist.getUri(index);
							audioCacheService.setProgress(uri, 0);
							playingThisTrack = true;
						}

						if (playingThisTrack) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Removes the cached copy, directly when the cache service is bound or through a
				// DELETE intent otherwise.
				case CAB_GROUP_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							}
							else {
								Intent intent2 = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
								startService(intent2);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * DLG_TRACK_INFO inflates a view kept in trackInfoView so onPrepareDialog can fill it each
	 * time it is shown; OK and cancel both clear showingTrackInfo so the dialog is not reopened
	 * after recreation. DLG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
	 * stops the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DLG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only clears state when a loader exists. removeDialog drops
						// the cached instance so the next showDialog builds a fresh one.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});

				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Pins the share item to the action bar when enabled and removes it otherwise. The refresh
	 * item is kept only when refreshNeeded and is stored in refreshMenuItem so progress can be
	 * shown in it; a progress request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Show or hide share menu item.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShowing) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels any running lookup and drops the service reference after the base class has torn
	 * down.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share builds its text from the service's now-playing text plus the current item's uri:
	 * now-playing "Ep 3" gives listening_to("Ep 3") followed by a space and the uri. Without a
	 * service track it uses the local current item, and when the text is still empty it uses the
	 * display name. Refresh saves the list position first, then starts an expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		// Handle item selection.
		switch (item.getItemId()) {

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					// The no_track placeholder is treated as having no track.
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, track);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			// Saving first keeps the list position in preferences so refreshPlaylistView can
			// scroll back after the new playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				// expandPlaylist() handles progress indicator.
				expandPlaylist();

				String eventName = getAnalyticsEventName();
				String contentType = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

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

			// Opens the episode screen at the current index only when the service holds this
			// playlist. The playlist is stored through Podcast27185_PlaylistManager.setPlaylist
			// before the activity starts.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isAudioPlaylist && index != -1) {
						Intent intent2 = new Intent(this, Podcast27185_Episode.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent2.putExtra("TRACK_INDEX", index);
						Podcast27185_PlaylistManager.setPlaylist(playlist);
						startActivity(intent2);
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
				// IGNORE: Unknown menu item.
				break;
		}

		// Items not handled here go to super.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position and playback state on each pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For DLG_TRACK_INFO, binds each section; a null or empty field hides its heading, divider
	 * line and text, and an empty title shows track_has_no_title. For DLG_GETTING_TRACK_INFO, it
	 * starts a lookup that matches the item kind, and every path ends in showTrackInfoAsync or a
	 * posted toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DLG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {

					// Set title.
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Set artist.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					else {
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

					// Set album.
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					else {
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

					// Set year.
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					else {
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

					// Set Shoutcast data.
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					else {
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

					// Set description.
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout; a ScrollView clamps
							// scrollTo to its content size, which is still zero before layout.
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
					}
					else {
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
				}
				break;

			case DLG_GETTING_TRACK_INFO:
				// A final local copy is captured so the listeners below report on the item that
				// was asked for.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// For a live stream whose uri equals lastBadHtml, the lookup is skipped and
					// LookupResult.empty() is shown, which setTrackInfo treats like having no
					// metadata.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;

							AudioListeners.Listener listener = new AudioListeners.Listener() {

								@Override
								public void onResult(LookupResult stats) {
									showTrackInfoAsync(item, stats);
								}

								@Override
								public void onError(String html, int code) {
									// Passing null on error lets showTrackInfoAsync record this
									// uri in lastBadHtml.
									showTrackInfoAsync(item, null);
								}
							};

							AudioListeners loader = new AudioListeners(listener);
							trackInfoLoader = loader;
							loader.execute(item.uri);
						}
						else {
							showTrackInfoAsync(item, LookupResult.empty());
						}
					}
					else {
						trackInfoItem = item;

						// A successful lookup passes null metadata, so setTrackInfo uses only the
						// item's title and description; the error path passes the metadata it was
						// given.
						TrackInfoCallback metadataListener = new TrackInfoCallback() {

							@Override
							public void onTrackInfo(TrackInfo metadata) {
								showTrackInfoAsync(item, null);
							}


							public void onError(Throwable throwable, LookupResult metadata) {
								showTrackInfoAsync(item, metadata);
							}
						};

						// The asset path is the playlist folder plus "/" plus the uri when the
						// folder is non-empty: folder "audio" with uri "ep1.mp3" opens
						// "audio/ep1.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
							trackInfoLoader = assetInfoTask;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								assetInfoTask.execute(getAssets().openFd(path));
							}
							catch (IOException e) {
								// When openFd throws, the state is cleared and the dialog removal
								// and toast are posted so they run after this preparation returns.
								e.printStackTrace();
								trackInfoLoader = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DLG_GETTING_TRACK_INFO);
											Toast.makeText(Podcast27185.this, R.string.error_unable_to_retrieve_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(metadataListener);
							trackInfoLoader = task;
							task.execute(item.uri);
						}
					}
				}
				else if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DLG_GETTING_TRACK_INFO);
							Toast.makeText(Podcast27185.this, R.string.error_no_track_info_request, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}

	/**
	 * Uses the same test as the goto handler: the item is visible only when the service holds this
	 * playlist and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoMenuItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				visible = isAudioPlaylist && index != -1;
			}

			gotoMenuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending type value (1, 2 or 3) that handleStoragePermission passed
	 * to requestPermissions. A grant maps it to the sound type and calls setAsSound with the
	 * stored index. The pending pair is reset on every path, including the default one.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case REQUEST_PERMISSIONS_SET_RINGTONE_FROM_URI:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// PERMISSION GRANTED
					setAsSound(pendingTrackIndex, TYPE_RINGTONE);
				}
				break;

			case REQUEST_PERMISSIONS_SET_NOTIFICATION_FROM_URI:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// PERMISSION GRANTED
					setAsSound(pendingTrackIndex, TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_PERMISSIONS_SET_ALARM_SOUND_FROM_URI:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// PERMISSION GRANTED
					setAsSound(pendingTrackIndex, TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, re-reads the manager's status: EXPANDED starts a new expansion
	 * and SAVED reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Podcast27185_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(MAX_AGE_MILLISECS_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must mirror the ones read in onCreate. The scroll offset is captured only while the
	 * info dialog is showing and its view exists, and onCreate reads 0 when it is absent.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds the audio service, binds the cache service and registers the four
	 * receivers. Each step is guarded by a flag or a null check, so a repeated onStart does not
	 * bind or register twice; onStop nulls the receivers so the next onStart registers them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * then releases each binding and receiver. The adapter loses its cache index before the cache
	 * service is unbound. Cached views are dropped so the next lookup finds them again, and any
	 * refresh progress is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast27185_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only a request is pending also cancels a connection that has not arrived
		// yet.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		PodcastListAdapter adapter = ((PodcastListAdapter) recyclerView.getAdapter());
		if (adapter != null) {
			adapter.setCacheIndex((CacheIndex) null);
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A swatch of -1 is ignored and the previous value is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative positions, such as a click on a row that is no longer bound, are ignored. The
	 * playlist is handed to the manager before the episode screen is launched through
	 * AdHelper.launch.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast27185_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast27185_PlaylistManager.setPlaylist(playlist);
			AdHelper.launch(this, new AdLaunchAction(this, intent));
		}
	}

	/**
	 * Builds the menu for one row; each entry uses trackIndex as its item id so
	 * onContextItemSelected can read it back. With no cache service only Share is added. Remote
	 * items not yet cached get download, cancel, stream, pause, stop and rewind choices; local or
	 * cached items get play, pause, stop, rewind and delete.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() &&
						!audioCacheService.isCached(audioItem.uri)) {
					// Download entries need offlineCacheEnabled and a status other than QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also hidden while
					// STREAMING.
					if (offlineCacheEnabled) {
						String uri = audioItem.uri;
						boolean canDownload = true;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							if (status == CacheItem.CacheStatus.QUEUED ||
									status == CacheItem.CacheStatus.DOWNLOADING ||
									status == CacheItem.CacheStatus.DOWNLOADED ||
									status == CacheItem.CacheStatus.PLAYING) {
								canDownload = false;
							}
						}
						if (canDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(CAB_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CAB_GROUP_DOWNLOAD_ONLY, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					String uri = audioItem.uri;
					boolean cancelDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						if (status == CacheItem.CacheStatus.DOWNLOADING) {
							cancelDownload = true;
						}
					}
					if (cancelDownload) {
						menu.add(CAB_GROUP_DOWNLOAD_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream is hidden while the item is STREAMING, DOWNLOADING, DOWNLOADED or
					// PLAYING.
					boolean canStream = true;
					String uri2 = audioItem.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(uri2);
						if (status == CacheItem.CacheStatus.STREAMING ||
								status == CacheItem.CacheStatus.DOWNLOADING ||
								status == CacheItem.CacheStatus.DOWNLOADED ||
								status == CacheItem.CacheStatus.PLAYING) {
							canStream = false;
						}
					}
					if (canStream) {
						menu.add(CAB_GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					boolean thisTrackPlaying = false;
					boolean partiallyPlayed = false;
					if (audioService != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								thisTrackPlaying = true;
							}
						}
					}

					// Pause needs this track to be the service's current one and playing; Stop
					// also allows paused.
					if (thisTrackPlaying && audioService.isPlaying()) {
						menu.add(CAB_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					// A current track counts as partly played when the service position is above
					// 0, and any other track when the cache's stored progress is above 0; either
					// adds Rewind.
					if (thisTrackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CAB_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							partiallyPlayed = true;
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						partiallyPlayed = true;
					}

					if (partiallyPlayed) {
						menu.add(CAB_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean thisTrackPlaying = false;
					boolean partiallyPlayed = false;
					if (audioService != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								thisTrackPlaying = true;
							}
						}
					}

					// This branch reads the playlist's state field, which syncPlaylist copies from
					// the service, instead of asking the service. Play is offered unless this
					// track is current and Playing.
					AudioService.PlaybackState serviceState = playlist.state;
					if (!thisTrackPlaying || serviceState != AudioService.PlaybackState.Playing) {
						menu.add(CAB_GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
					}

					if (thisTrackPlaying) {
						if (serviceState == AudioService.PlaybackState.Playing || serviceState == AudioService.PlaybackState.Preparing) {
							menu.add(CAB_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						// Stop appears in every state except Stopped, so Preparing and Paused
						// tracks can be stopped too.
						if (serviceState != AudioService.PlaybackState.Stopped) { // test service state
							menu.add(CAB_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							partiallyPlayed = true;
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) { // test cache service progress
						partiallyPlayed = true;
					}

					if (partiallyPlayed) {
						menu.add(CAB_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache holds the item.
					if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
						menu.add(CAB_GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share goes last and is added for any valid index when enabled.
			if (shareEnabled) {
				menu.add(CAB_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private final Handler handler = new Handler();

	private static final long MAX_AGE_MILLISECS_HOUR = 60 * DateUtils.MINUTE_IN_MILLIS;

	private static final long MAX_AGE_MILLISECS_DAY = 24 * MAX_AGE_MILLISECS_HOUR;

	private static final int DLG_TRACK_INFO       = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;

	// Intent request codes.
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permission request codes.
	private static final int REQUEST_PERMISSIONS_SET_RINGTONE_FROM_URI     = 1;
	private static final int REQUEST_PERMISSIONS_SET_NOTIFICATION_FROM_URI = 2;
	private static final int REQUEST_PERMISSIONS_SET_ALARM_SOUND_FROM_URI  = 3;

	// Sound types passed to the set ringtone service.
	private static final int TYPE_RINGTONE     = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM        = 4;

	private static final String PLAYLIST_FILENAME = "Podcast27185_playlist.json";

	private static final String PREF_LIST_INDEX   = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_TRACK_INDEX  = "currentTrack";

	private int displayRotation = -1;

	// Context menu groups.
	private static final int CAB_GROUP_RINGTONE             = 1;
	private static final int CAB_GROUP_NOTIFICATION         = 2;
	private static final int CAB_GROUP_ALARM                = 3;
	private static final int CAB_GROUP_SHARE                = 4;
	private static final int CAB_GROUP_INFO                 = 6;
	private static final int CAB_GROUP_DOWNLOAD             = 11;
	private static final int CAB_GROUP_DOWNLOAD_ONLY        = 12;
	private static final int CAB_GROUP_DOWNLOAD_CANCEL      = 13;
	private static final int CAB_GROUP_STREAM               = 14;
	private static final int CAB_GROUP_PLAY                 = 15;
	private static final int CAB_GROUP_PAUSE                = 16;
	private static final int CAB_GROUP_STOP                 = 17;
	private static final int CAB_GROUP_REWIND               = 18;
	private static final int CAB_GROUP_DELETE               = 19;

	/**
	 * Builds "Title (Artist, Album, Date) uri" inside listening_to, leaving out empty parts. Title
	 * "Ep 1" with artist "A" and no album or date gives "Ep 1 (A) " followed by the uri. With no
	 * title, only the uri is used, and with neither title nor uri the argument is empty, which the
	 * share handler detects.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.pubDate;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// pubDate is parsed to milliseconds and shown as an abbreviated date
							// in the device locale.
							long milliseconds = DateParser.parse(year).getTime();
							title += ", " + DateUtils.formatDateTime(this, milliseconds, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							long milliseconds = DateParser.parse(year).getTime();
							title += ", " + DateUtils.formatDateTime(this, milliseconds, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear) {
						long milliseconds = DateParser.parse(year).getTime();
						// With only a date, no comma is put before it, giving for example "Ep 1
						// (Jan 5, 2020)".
						title += DateUtils.formatDateTime(this, milliseconds, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				trackText = title + audioItem.uri;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Handles receiving broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * STATUS_CHANGE redraws the list. DOWNLOADED and ALREADY_IN_CACHE start playback when the
		 * uri is in this playlist and AUTOPLAY is true. DELETED toasts for this playlist's uris,
		 * LOADED for this activity's cache file runs a sync, and ERROR toasts a non-empty message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {

					int index = -1;
					if (playlist != null) {
						index = playlist.indexOf(uri);
					}

					if (index != -1) {
						boolean playNow = intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
						if (playNow) {
							// Now play track.
							if (audioService != null) {
								// The playlist is handed over while the service is bound; the PLAY
								// intent is sent either way, and startAudioService binds only if
								// no bind exists or is pending.
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setAutoStart(true);
							}
							Intent intent2 = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null,
									Podcast27185.this, AudioService.class);
							intent2.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", index);
							intent2.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
							startService(intent2);
							startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {

					if (playlist != null && playlist.indexOf(uri) != -1) {
						Toast.makeText(Podcast27185.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
				// Matches the file name asked for in cacheServiceConnection, so loads of other
				// caches are ignored.
				if (filename != null && filename.equals("Podcast27185_cache.dat")) {
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMsg = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0) {
					Toast.makeText(Podcast27185.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handles receiving broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED redraws
		 * the list, POSITION_CHANGED moves the seek bar and time text when a seek bar exists, and
		 * ERROR shows the message as status text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receive broadcast from service.
			final String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra reads as 0, which shows "0:00".
						int position = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					}
				}
				else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
					final String status = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
					if (status != null) {
						showStatusText(status);
					}
				}
			}
		}
	}

	/**
	 * Handles receiving broadcasts from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Receive broadcast from service.
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles receiving broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both swap in the manager's playlist, carrying over the current
		 * repeat and shuffle modes, syncing it with the service, redrawing and refreshing the
		 * menu. LOADED also saves it back; EXPANDED hides the progress. NOT_LOADED starts an
		 * expansion, and an ERROR carrying ERROR_EXPANDING hides the progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receive broadcast from service.
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isServicePlaylist = true;
				// No service gives false; a service with a null playlist leaves it true; a service
				// whose playlist does not match the old one gives false.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					isServicePlaylist = false;
				}

				// The modes are read before the swap because getRepeatMode reads them from the old
				// playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get playlist from file.
				Playlist plfile = Podcast27185_PlaylistManager.getPlaylist();
				if (plfile != null) {
					playlist = plfile;

					if (playlist != null) {
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncPlaylist(playlist);

						refreshPlaylistView();

						savePlaylist();

						if (isServicePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}

						// Rebuilding the menu lets onPrepareOptionsMenu re-check the goto item
						// against the new playlist.
						supportInvalidateOptionsMenu();
					}
				}

			}
			else if ("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServicePlaylist = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					isServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist plexpand = Podcast27185_PlaylistManager.getPlaylist();
				if (plexpand != null) {
					playlist = plexpand;

					if (playlist != null) {
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncPlaylist(playlist);

						refreshPlaylistView();

						if (isServicePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}

						supportInvalidateOptionsMenu();
					}
				}
				// Runs even when the manager returned no playlist, so the progress never stays up
				// after an expansion ends.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus plstatus = PlaylistStatus.valueOf(status);
					switch (plstatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							// IGNORED
							break;
					}
				}
			}
		}
	}

	/**
	 * On connection, a service with no playlist or an empty one is given this playlist. A service
	 * whose playlist matches has its instance adopted, so the activity, adapter and service share
	 * one object. A cache sync and any pending playback start follow.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoStart(true);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				startCacheSync();

				if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Asks the cache service for this activity's cache file; the LOADED broadcast for that
		// name runs another sync. The adapter gets the service as its cache index so rows can show
		// download state.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheServiceBound = true;

			audioCacheService.requestCache("Podcast27185_cache.dat");

			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())) {
				// Force the audio service to refresh its playlist.
				audioService.setAutoStart(true);
			}

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheIndex(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag and detaches the adapter's cache index; the audioCacheService
			// reference itself is kept.
			cacheServiceBound = false;

			pendingTrackInfo = null;

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheIndex((CacheIndex) null);
			}
		}
	};

	/**
	 * Each run flips the time view between visible and invisible; timeBlinkVisible starts false,
	 * so the first run hides the text.
	 */
	private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private boolean timeBlinkVisible = false;

	/**
	 * Reads the service position into the seek bar and time text; a position of -1 is passed to
	 * the seek bar as is but shown as "0:00". It posts itself again every 1000 ms only while the
	 * service is playing, so it stops on pause or stop and must be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE. Without it the permission is
	 * requested, after a rationale dialog when the system asks for one. With it the request code
	 * maps straight to a sound type (1 → 1, 2 → 2, 3 → 4) and setAsSound runs.
	 */
	private void handleStoragePermission(int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show rationale for permission request and get result in onRequestPermissionResult().
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Podcast27185.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or any other button drops the parked request.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(Podcast27185.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			// PERMISSION ALREADY GRANTED
			switch (ringtoneType) {
				case REQUEST_PERMISSIONS_SET_RINGTONE_FROM_URI:
					setAsSound(trackIndex, TYPE_RINGTONE);
					break;

				case REQUEST_PERMISSIONS_SET_NOTIFICATION_FROM_URI:
					setAsSound(trackIndex, TYPE_NOTIFICATION);
					break;

				case REQUEST_PERMISSIONS_SET_ALARM_SOUND_FROM_URI:
					setAsSound(trackIndex, TYPE_ALARM);
					break;

				default:
					break;
			}
			// The pending pair is cleared here because no permission callback will follow.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Clears the loader state at once, then on the handler's thread removes the progress dialog,
	 * stores the metadata, resets the scroll and opens the info dialog. A live stream that came
	 * back with null metadata is recorded in lastBadHtml, so the next request for it shows
	 * LookupResult.empty() without a lookup.
	 */
	void showTrackInfoAsync(final AudioItem item, final LookupResult metadata) {
		trackInfoLoader = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);

					// Store metadata.
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);

					if (metadata == null && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Walks the playlist in the background and matches each cache entry with storage and the
	 * service. A downloaded flag is cleared when storage is not mounted or the file is gone.
	 * QUEUED remote, non-live items are downloaded again when storage is available. PLAYING or
	 * STREAMING entries that are not the service's current item become STOPPED, and the current
	 * item gets STREAMING, PLAYING or PAUSED from the service. Without a service only the
	 * downloaded check runs.
	 */
	final class CacheSyncTask extends AsyncTask {

		private final Playlist playlist;

		public CacheSyncTask() {
			// The loop uses this snapshot even if the activity's playlist field is replaced while
			// it runs.
			playlist = Podcast27185.this.playlist;
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean notify = false;

			if (playlist != null && audioCacheService != null) {
				boolean deleteEnabled = StorageUtils.isExternalStorageMounted();
				boolean downloadEnabled = StorageUtils.isExternalStorageAvailable();

				if (audioService != null) {
					boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is the comparison
					// item for isSameAs.
					AudioItem currentItem = isAudioPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// Checking isCancelled on each step lets startCacheSync and onStop stop a long
					// walk early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean current = item.isSameAs(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem citem = audioCacheService.getItem(uri);

								// A downloaded entry on mounted storage whose file is missing is
								// marked not downloaded, and so is any downloaded entry while
								// storage is unmounted.
								if (citem.downloaded && !(deleteEnabled && hasCachedFile(uri))) {
									audioCacheService.setDownloaded(uri, false);
									notify = true;
								}

								CacheItem.CacheStatus status = citem.status;
								if (downloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {
									if (!isAudioPlaylist || !current) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										notify = true;
									}
								}
							}

							// Status for the current item is set from the service on every pass,
							// so the row reflects play, stream or pause even after other entries
							// were stopped above.
							if (isAudioPlaylist && current) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										notify = true;
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										notify = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									notify = true;
								}
							}
						}
					}
				}
				else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
									&& !(deleteEnabled && hasCachedFile(uri))) {
								audioCacheService.setDownloaded(uri, false);
								notify = true;
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
			}

			return new Boolean(notify);
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean notify = (Boolean) result;
			// A cancelled task or a pass that changed nothing does not redraw the list.
			if (!isCancelled() && notify && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	/**
	 * True only when both objects exist and the service's playlist matches this one; it says
	 * nothing about whether audio is playing.
	 */
	private boolean isServicePlayingPlaylist() {

		boolean show = false;
		if (audioService != null && playlist != null) {
			boolean isAudioPlaylist = playlist.matches(audioService.getPlaylist());
			show = isAudioPlaylist;
		}

		return show;
	}

	/**
	 * Parks the request and explains it in a dialog. Accepting opens the system write-settings
	 * screen for this package with REQUEST_WRITE_SETTINGS (50), and onActivityResult picks up from
	 * there. Declining or cancelling drops the parked pair.
	 */
	private void requestWriteSettingsPermission(int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Ask the user to let the application change system settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.mivorio.dev640283.app692965");
						intent.setData(uri);
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button value it receives.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Each call cancels the previous task, starts a fresh one and stores it in cacheSyncTask so
	 * onStop can cancel it.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			// The parameter array is empty because doInBackground does not read its params.
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * The requested flag is set before bindService, so a second call before onServiceConnected
	 * does not bind again; BIND_AUTO_CREATE creates the service if it is not running.
	 */
	private void startAudioService() {
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Before API 23 (M) the write-settings right is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
		boolean hasAuth = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasAuth = Settings.System.canWrite(this);
		}
		return hasAuth;
	}

	/**
	 * Needs mounted external storage, a valid index and an item that is not a live stream. On a
	 * device whose phone type is PHONE_TYPE_NONE only the ringtone type is refused; notification
	 * and alarm sounds still go through. The item, folder and type go to SetRingtoneService, whose
	 * broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int mode) {
		// Checks if external storage is available for read and write
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Get selected item.
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(mode)), Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
						boolean isPhone = true;
						// A missing telephony service is treated as a phone.
						if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							isPhone = false;
						}
						if (isPhone || mode != TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_TYPE", mode);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(mode)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the TYPE_ constants to display names; any other value throws IllegalArgumentException,
	 * so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String soundTypeName(int mode) {

		String name;
		switch (mode) {
			case TYPE_RINGTONE: name = getString(R.string.ringtone); break;
			case TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
			case TYPE_ALARM: name = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + mode);
		}
		return name;
	}

	private static String getAnalyticsEventName() {

		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Stores a template playlist with the same settings used in onCreate in the manager's static
	 * slot, then sends EXPAND with the four resource array ids, the file name and a
	 * save-after-expanding flag. Progress shows until an EXPANDED broadcast or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist() {

		// Start playlist manager service to expand playlist.
		Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast27185_PlaylistManager.class);

		// Hand the playlist settings to the manager.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Podcast27185/podcast_playlist_692965_640283_27185";
		builder.kind = Playlist.PlaylistKind.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27185_Episode";
		Podcast27185_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27185_track_files);
		intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27185_track_titles);
		intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27185_track_descriptions);
		intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27185_track_types);
		intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter with this activity as click and context menu listener;
	 * later calls swap in the current playlist and, when bound, the cache index. The list is
	 * scrolled to the row saved by savePlaybackState, and a pending start plays track 0 when the
	 * service is preparing or paused on another playlist.
	 */
	private void refreshPlaylistView() {

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// audioCacheService may still be null here; cacheServiceConnection sets the cache
				// index when it connects.
				recyclerView.setAdapter(new PodcastListAdapter(this,
						            this,
						            this,
						            playlist,
						            audioCacheService,
						            R.layout.podcast_list_row_podcast27185));
			}
			else {
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheIndex(audioCacheService);
					}
				}
			}

			// Restore shared preferences.
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int listIndex = sp.getInt(PREF_LIST_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (startPlaybackPending && playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrackAt(0);
				}
				// The pending flag is cleared even when the conditions above did not start
				// playback.
				startPlaybackPending = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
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

	/**
	 * Falls back to OFF when there is no playlist or it has no repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		if (playlist != null && playlist.repeatMode != null) {
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE"
	 * with commit, which writes at once. A non-empty status is toasted through the shared toast;
	 * the options menu passes null, so it changes the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app692965.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	/**
	 * Stores the first fully visible row (-1 when none is stored as 0) and, when a playlist
	 * exists, its state name and current index; commit writes at once so the values are there
	 * before the activity can be killed.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Save shared preferences.
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Metadata that is neither null nor the LookupResult.empty() instance (compared by reference)
	 * gives a title of the item title, two line breaks and the song title when one exists, plus a
	 * five-line stats block; otherwise the title alone and empty stats are used. Year, album and
	 * artist are always set empty, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(final AudioItem item, final LookupResult metadata) {

		if (metadata != null && metadata != LookupResult.empty()) {
			String newline = System.getProperty("line.separator");

			// Set title.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			// A non-zero online field selects the online text, zero the offline text.
			String online = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

			// Set Shoutcast data.
			trackInfoShoutcast = online + newline + currentListeners + newline + peakListeners + newline
					+ maxListeners + newline + bitrate;
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Set year.
		trackInfoYear = "";

		// Set album.
		trackInfoAlbum = "";

		trackInfoArtist = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Aligns destPl with the service's playlist and hands it to the service. When the service's
	 * playlist is not the same object as the playlist field (which both receivers have already set
	 * to destPl) and does not match destPl, it returns early without handing over. Otherwise it
	 * copies the current index and playback state.
	 */
	private void syncPlaylist(Playlist destPl) {
		if (audioService != null && destPl != null) {
			Playlist sourcePl = audioService.getPlaylist();

			if (sourcePl != null) {
				Playlist.prepare();

				if (!sourcePl.sameAs(playlist)) {
					if (!sourcePl.matches(destPl)) {
						return;
					}

					int index = sourcePl.getCurrentIndex();
					// When the service's index is -1 or points at an item other than the service's
					// current one (index 3 holding a different item, for instance), destPl is
					// searched by item and then by uri.
					if (index == -1 || !AudioItem.isSameItem(sourcePl.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = destPl.indexOf(item);
							if (index == -1) {
								index = destPl.indexOf(item.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index that is still -1, or outside destPl, leaves destPl's current index
					// unchanged.
					if (destPl.isValidIndex(index)) {
						destPl.setCurrentIndex(index);
					}
				}

				destPl.state = audioService.getState();
			}

			// Reached also when the service has no playlist at all, so the service then takes
			// destPl as is.
			audioService.setPlaylist(destPl);
			audioService.playerType = 2;
		}
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * starts an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.action.LOAD", null,
				this, Podcast27185_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private boolean isNewBadHtml(String html) {
		// False for null or for the uri of the last stream whose lookup came back empty.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * cache's path for it.
	 */
	private boolean hasCachedFile(String uri) {

		boolean cached = false;

		if (audioCacheService != null) {
			if (uri != null && uri.length() > 0) {
				File file = new File(audioCacheService.getFilePath(uri));
				cached = file.exists();
			}
		}

		return cached;
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this one. If the layout has no
	 * such view, the text is skipped.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * With the refresh item present the action view is expanded; otherwise the flag is set so
	 * onCreateOptionsMenu can expand it once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShowing = false;
		}
		else {
			// Shown once the menu item is available.
			refreshProgressShowing = true;
		}
	}

	/**
	 * Also clears the flag, so a deferred show that has not run yet is dropped.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShowing = false;
	}

	/**
	 * The manager reads the playlist from its static slot, so setPlaylist must run before
	 * startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev640283.app692965.Podcast27185.PlaylistManager.action.SAVE", null,
				this, Podcast27185_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Podcast27185_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Sets the playlist's current index, then plays only when the adapter returns an item and the
	 * service is bound. The cache's stored progress is sent as SEEK_TO when it is 0 or more, so a
	 * track resumes where it stopped, and a value of 0 starts it from the beginning.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PodcastListAdapter adapter = ((PodcastListAdapter) recyclerView.getAdapter());
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
			Intent intent2 = new Intent(audioService.getPlayAction(), null,
					Podcast27185.this, audioService.getClass());
			intent2.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", trackIndex);

			if (audioCacheService != null) {
				int seekToPosition = audioCacheService.getProgress(audioItem.uri);
				if (seekToPosition >= 0) {
					intent2.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekToPosition);
				}
			}

			startService(intent2);
			// The title view is cleared so the next showStatusText looks it up again.
			trackTitleView = null;

			// The play intent doubles as the bind intent when the service is not bound yet.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(intent2, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The text is stored for onSaveInstanceState before display, so it survives even when the view
	 * is missing.
	 */
	private void showStatusText(String status) {
		statusText = status;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	// For the track-info helper classes Podcast27185_ShowTrackInfo and _ShowItemInfo.
	void cancel_loading() {
		// Clears the loader and item without cancelling the loader, unlike the progress dialog's
		// cancel listener.
		trackInfoLoader = null;
		trackInfoItem = null;
	}

	void updateView() {
		// The next info dialog then opens scrolled to the top.
		trackInfoScrollY = 0;
	}

	void reuseDialog() {
	}
}
