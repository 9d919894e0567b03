/*
 * Shows the podcast's episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through bound and started services. The playlist is either built at once from
 * resource arrays or loaded or expanded by Podcast27183_PlaylistManager, which answers with
 * broadcasts. PlaylistManagerReceiver swaps the new list in, and syncPlaylists hands it to
 * AudioService. AudioService and AudioCacheService are bound in onStart and released in onStop,
 * along with four broadcast receivers, so every service reference may be null between those calls
 * and each use checks it first. Row context menus encode the action in the menu group id and the
 * playlist index in the item id, and onContextItemSelected dispatches on both. Track info runs as
 * a progress dialog (id 3), whose background task ends by showing the info dialog (id 2); the
 * fields behind it survive recreation through the saved instance state.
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

import com.mivorio.dev640283.app692965.CacheItem.CacheStatus;
import com.mivorio.dev640283.app692965.Playlist.PlaylistBuilder;
import com.mivorio.dev640283.app692965.Playlist.PlaylistKind;
import com.mivorio.dev640283.app692965.Playlist.RepeatMode;
import com.mivorio.dev640283.app692965.Playlist.ShuffleMode;
import com.mivorio.dev640283.app692965.PodcastListAdapter.ContextMenuListener;
import com.mivorio.dev640283.app692965.PodcastListAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Podcast27183 extends MivorioActivity
        implements View.OnClickListener, ItemClickListener, ContextMenuListener {

	/**
	 * Static, so every instance shares it. While false, populateContextMenu offers neither
	 * "download and play" (group 11) nor "download" (group 12).
	 */
	private static boolean downloadEnabled = false;

	/**
	 * Shared by all instances. It is only consulted by isParentReachable, which passes it this
	 * activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
	 * does not clear it and only resets audioBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheServiceBound becomes true only when the connection arrives. cacheBindRequested is set
	 * as soon as bindService is called, so onStart never binds twice while a bind is in flight,
	 * and onStop unbinds when either flag is set.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Only the latest sync task is kept here. It is replaced by startCacheSync, and onStop cancels
	 * and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Pixel scroll offset of the description ScrollView in the info dialog. It is captured in
	 * onSaveInstanceState, reset to 0 for each new dialog, and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These five strings feed the sections of dialog 2. setTrackInfo fills them, onCreate restores
	 * them, and onPrepareDialog hides any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched for dialog 3, set by context group 6. It is saved as
	 * "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist with a
	 * zero max age.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo drops it once results arrive.
	 */
	Cancellable trackInfoTask;
	/**
	 * isNewBadHtml compares item uris against this value. It is written to and read from the
	 * instance state under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Comes from Playlist.isExpandable over the track-type and track-file arrays. It decides
	 * whether onCreate loads the saved JSON or builds from resources, whether onRestart refreshes,
	 * and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected or setupAdapter starts item 0 and clears the flag.
	 * onCreate resets it to false.
	 */
	private boolean pendingPlaybackAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean restoringInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the inflated menu keeps the refresh action. showRefreshProgress and
	 * hideRefreshProgress expand or collapse it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed. onCreateOptionsMenu applies it,
	 * and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is true for expandable
	 * playlists and survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel. onSaveInstanceState
	 * reads the scroll position only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheIndex playingInfo;
	/**
	 * These views are looked up lazily by the setters that use them. onStop clears trackTitleView
	 * and progressBar so they are looked up again after the activity comes back.
	 */
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * The last message shown by showStatusText. It is saved and restored so the track title view
	 * shows it again after recreation.
	 */
	private String statusText;
	/**
	 * -1 means not yet resolved. onCreate asks ThemeHelper for the colour, and the share paths
	 * pass it to ThemeHelper.getDisplayName.
	 */
	int themeColor = -1;
	/**
	 * -1 means nothing is pending. The group is 1 for ringtone, 2 for notification or 3 for alarm,
	 * and is also used as the permission request code. pendingItemId is the playlist index waiting
	 * for permission.
	 */
	private int pendingGroupPermission = -1;
	private int pendingItemId = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * One Toast is reused, so repeated repeat-mode taps replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	private int noIndexFlagA = 0xdfffffff;
	private int noIndexFlagB = 0xdfffffff;

	/**
	 * These follow the same requested/bound pairing as the cache service flags. startAudioService
	 * and playItem set audioBindRequested before bindService, and onStop resets both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Context groups 1 to 3 act only while the matching flag is true. Otherwise the selection is
	 * consumed without doing anything.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;
	/**
	 * shareEnabled gates the share entry (group 4) and its handler. showShareAction decides
	 * whether the options menu keeps its share action.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean timeVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from
	 * background callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Wires this activity to the playback service once it is bound. It shares the playlist, starts
	 * a cache sync and replays any deferred playback request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			audioBound = true;
			updateProgressControls();

			// Acts only with both a local playlist and a live service. An absent or empty service
			// playlist is replaced by ours. A matching one replaces ours, so the list and the
			// service share one object with the service's current index and state.
			if (playlist != null  &&  audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null  ||  currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Each hand-off of a playlist to the service in this file sets playerType to
					// 2, the same value the START and play intents send as PLAYER_TYPE.
					audioService.playerType = 2;
					audioService.setAutoStart(shouldSyncPlayback());
				}
				else {
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setAutoStart(shouldSyncPlayback());
						shouldSyncPlayback();
						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				shouldSyncPlayback();

				// Now that the playing item is known, a new sync can mark its row PLAYING,
				// STREAMING or PAUSED.
				startCacheSync();

				// A playback request made before the service was bound runs here with the first
				// track.
				if (pendingPlaybackAction) {
					playItem(0);
					pendingPlaybackAction = false;
				}
			}

			// onPrepareOptionsMenu needs audioService to decide whether "go to current track" is
			// visible, so the menu is rebuilt after connecting.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};

	/**
	 * Connects the cache service. It asks the service to load "Podcast27183_cache.dat", gives the
	 * adapter the cache index, and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;

			// When loading finishes, the service broadcasts LOADED with this filename, and
			// AudioCacheServiceReceiver runs another sync.
			audioCacheService.requestCache("Podcast27183_cache.dat");
			shouldSyncPlayback();

			// When the service is already playing our list, it is told to auto-start.
			if (audioService != null  &&  playlist != null
					&&  playlist.matches(audioService.getPlaylist())) {
				audioService.setAutoStart(true);
			}
			// The adapter reads per-item cache status from the service, which is used as the
			// CacheIndex.
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheIndex(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Both the adapter and playingInfo drop the service, so rows stop reading cache state
			// from a connection that is gone.
			cacheServiceBound = false;
			playingInfo = null;
			shouldSyncPlayback();
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheIndex((CacheIndex) null);
			}
		}
	};

	// Toggles the visibility of the current time view on each tick.
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// timeVisible holds the visibility to apply on this tick and is flipped
				// afterwards, so two ticks make one blink.
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label. It reposts itself every 1000 ms
	 * on the bar's queue only while the service reports playing, so polling stops once playback
	 * pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position. The bar still receives the
					// value, but the label shows "0:00" rather than a formatted -1.
					if (position != -1) {
						progressBar.setProgress(position);
						setTimeCurrentText(FormatUtils.formatTime(position));
					}
					else {
						progressBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(Podcast27183.this.progressUpdater, 1000L);
					}
				}
				else {
					updateProgressControls();
				}
			}
		}
	};

	/**
	 * Applies the playlist manager's answers. A loaded or expanded list replaces ours and is
	 * passed to the service. A failed load falls back to expanding, and an expansion error ends
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before playlist is replaced. It is true when the service has no
				// list or holds one matching the old local list, meaning the service should follow
				// the new one.
				boolean wasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null  ||  audioService.getPlaylist().matches(playlist)));
				// Read from the list still on screen, before the swap. The loaded list then takes
				// our repeat mode and getPlayOrder's shuffle mode instead of whatever it was saved
				// with.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlayOrder();
				Playlist loadedPlaylist = Podcast27183_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					setupAdapter();
					// The loaded list is written back through the manager, and savePlaylist also
					// makes it the manager's current playlist.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					updateShuffleControls();
					updateProgressControls();
					shouldSyncPlayback();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, the playlist is rebuilt from the resource arrays,
				// and the refresh spinner shows until EXPANDED or ERROR arrives.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null  ||  audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlayOrder();
				Playlist loadedPlaylist = Podcast27183_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					setupAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					shouldSyncPlayback();
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name. PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name the enum lacks, and only ERROR_EXPANDING
				// changes anything here.
				String statusString = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Builds the share text "title (artist, album, date) uri" inside R.string.listening_to. The
	 * bracket holds only the parts present, comma-separated. For example, title "Ep 1", artist
	 * "Ann" and no album or date give "Ep 1 (Ann) " followed by the uri. Without a title, only the
	 * uri is used. A null item or an empty uri leaves an empty argument.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String trackName = "";
		if (audioItem != null) {
			trackName = audioItem.title;
			if (trackName != null  &&  trackName.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.pubDate;
				boolean haveArtist = (artist != null  &&  artist.length() > 0);
				boolean haveAlbum = (album != null  &&  album.length() > 0);
				boolean haveYear = (year != null  &&  year.length() > 0);
				// The date is pubDate parsed by DateParser and shown as an abbreviated date by
				// DateUtils. It is the only part not copied verbatim.
				if (haveArtist  ||  haveAlbum  ||  haveYear) {
					trackName += " (";
					if (haveArtist) {
						trackName += artist;
						if (haveAlbum) {
							trackName += ", " + album;
						}
						if (haveYear) {
							trackName += ", " + DateUtils.formatDateTime(
									Podcast27183.this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else {
						if (haveAlbum) {
							trackName += album;
							if (haveYear) {
								trackName += ", " + DateUtils.formatDateTime(
										Podcast27183.this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else {
							if (haveYear) {
								trackName += DateUtils.formatDateTime(
										Podcast27183.this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					trackName +=  ")";
				}
				// At this point the title is non-empty, so the space always separates the text
				// from the uri that follows.
				if (trackName.length() > 0) {
					trackName += " ";
				}
				trackName += audioItem.uri;
			}
			else {
				String url = audioItem.uri;
				if (url != null  &&  url.length() > 0) {
					trackName = audioItem.uri;
				}
				else {
					trackName = "";
				}
			}
		}
		// onContextItemSelected compares the result with listening_to formatted with an empty
		// argument to detect an item that had nothing to show.
		return (getString(R.string.listening_to, trackName));
	}

	/**
	 * Sets a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted. The
	 * group and index are stored first so the dialog and onRequestPermissionsResult can finish the
	 * job later. The group doubles as the request code, so result cases 1 to 3 map back to the
	 * sound type.
	 */
	private void setRingtoneWithPermission(int group, int itemId) {
		pendingGroupPermission = group;
		pendingItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				Podcast27183.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale is due, the request goes out only after the user taps
			// OK. Cancel, back or tapping outside clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast27183.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when OK is
										// tapped, and it still holds the group stored above.
										ActivityCompat.requestPermissions(
												Podcast27183.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingGroupPermission);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingGroupPermission = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGroupPermission = -1;
								pendingItemId = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(Podcast27183.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						group);
			}
		} else
		{
			// With permission already granted, the group picks the RingtoneManager type. Any other
			// group does nothing but still clears the pending pair.
			switch (group) {
				case 1:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingGroupPermission = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * separate cancel listener covers back and tapping outside.
	 */
	private void showPermissionDialog(String message,
                                DialogInterface.OnClickListener action,
                                DialogInterface.OnCancelListener cancelAction)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, action)
				.setNegativeButton(android.R.string.cancel, action)
				.setOnCancelListener(cancelAction)
				.create()
				.show();
	}

	/**
	 * Asks the manager service to LOAD Podcast27183_playlist.json, passing the age limit in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.action.LOAD",
				null, this, Podcast27183_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME",
				"Podcast27183_playlist.json");
		loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * May be called off the UI thread, so the dialog work is posted to uiHandler. The task and
	 * pending item are cleared first, so a late cancel of the progress dialog no longer cancels a
	 * finished lookup.
	 */
	void showTrackInfo(final AudioItem audioItem, final LookupResult stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removes progress dialog 3 before dialog 2 is shown. The fields are filled
					// before showDialog, so onPrepareDialog reads the new values.
					removeDialog(3);
					setTrackInfo(audioItem, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the local list, and persists its enum name under
	 * REPEAT_MODE with a synchronous commit. A null or empty message skips the toast, which is how
	 * the options menu sets modes silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640283.app692965.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null  &&  message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Fills the fields that dialog 2 shows. Artist, album and year are always reset to "", so
	 * onPrepareDialog hides those sections. Only the title, listener block and description can
	 * appear.
	 */
	private void setTrackInfo(AudioItem audioItem, LookupResult stats) {
		// stats is compared by reference with LookupResult.empty(). A live stream whose uri
		// matches lastBadHtml is passed exactly that value.
		if (stats != null  &&  stats != LookupResult.empty()) {
			String newline = System.getProperty("line.separator");
			// A non-empty song title from the stream is placed under the item title after a blank
			// line.
			if (stats.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newline + newline + stats.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			// Five lines: online or offline, current listeners with unique listeners, peak
			// listeners, the listener maximum, and bitrate. Each line comes from a string resource
			// filled with the numbers in stats.
			trackInfoShoutcast = new StringBuilder()
					.append(stats.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(stats.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(stats.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(stats.bitrate)))
					.toString();
		}
		else {
			// Without stats the listener block is empty, which makes onPrepareDialog hide that
			// section.
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private static boolean updateProgressControls() {
		return false;
	}

	private static boolean updateNowPlayingText() {
		return false;
	}

	private static boolean updateShuffleControls() {
		return false;
	}

	/**
	 * Always returns true. Wherever it feeds setAutoStart, the service is told true.
	 */
	private static boolean shouldSyncPlayback() {
		return true;
	}

	/**
	 * The shown playlist's mode, so a loaded playlist keeps it; OFF without a playlist.
	 */
	private RepeatMode getRepeatMode() {
		return (playlist != null  &&  playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
	}

	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the path the
	 * service maps that name to. CacheSyncTask calls it on its worker thread.
	 */
	private boolean isFileDownloaded(String filename) {
		return (audioCacheService != null  &&  filename != null  &&  filename.length() > 0
				&&  new File(audioCacheService.getFilePath(filename)).exists());
	}

	/**
	 * True for any non-null uri other than lastBadHtml. While lastBadHtml is null, every non-null
	 * uri counts as new. onPrepareDialog fetches stream stats only when this holds.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null  &&  !html.equals(lastBadHtml));
	}

	/**
	 * WRITE_SETTINGS cannot be asked for through the runtime permission dialog, so OK opens the
	 * system screen for it. The result returns to onActivityResult with request code 50, which
	 * retries the pending pair.
	 */
	private void requestWriteSettingsPermission(int group, int item) {
		pendingGroupPermission = group;
		pendingItemId = item;
		showPermissionDialog(getString( R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// A "package:" uri opens the system settings page for this app's
								// own package.
								intent.setData(Uri.parse("package:com.mivorio.dev640283.app692965"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroupPermission = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroupPermission = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	// Hands the given playlist to the audio service, keeping the current track where it can be found.
	private void syncPlaylists(Playlist newPlaylist) {
		// Does nothing without a bound service. Otherwise the service ends up holding newPlaylist,
		// except when the early return below keeps the service's unrelated list.
		if (audioService != null  &&  newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very list, no index needs carrying over.
				// Otherwise the new list must match the service's list, or it is not handed over
				// at all.
				if (!currentPlaylist.sameAs(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service list's index is kept only if it still points at the item being
					// played. Otherwise the playing item is searched for in the new list, first as
					// an item and then by its uri.
					if (index == -1  ||  !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// A result of -1 fails isValidIndex, so the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets populateContextMenu choose play, pause and stop
				// from playlist.state without asking the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is kept in statusText so onCreate can show it again after recreation.
	 */
	private void showStatusText(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Plays a playlist index through AudioService, resuming at the position the cache service
	 * saved for the item. Nothing happens without an adapter item or a bound service, although the
	 * playlist's current index has already been moved.
	 */
	private void playItem(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter holds the same playlist, so the adapter index and the playlist index name
		// the same item.
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		else {
			audioItem = null;
		}
		if (audioItem != null  &&  audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A saved progress of 0 or more becomes SEEK_TO. For example, a saved 90000 sends
				// SEEK_TO 90000, and a negative value sends no extra, so playback starts from the
				// beginning.
				int seekTo = audioCacheService.getProgress(audioItem.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Dropping the cached view forces the next showStatusText to look it up again.
			trackTitleView = null;
			// The same play intent, with its action and extras, is reused for binding, so the
			// connection callback arrives even when the service was not yet bound.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Each failed check ends in a long toast: storage not mounted, no playlist, invalid index, or
	 * live stream. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type, and answers with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// When TelephonyManager is null, noPhone is false and the ringtone goes
						// ahead. Only a reported PHONE_TYPE_NONE blocks TYPE_RINGTONE, while
						// notification and alarm sounds are still allowed.
						boolean noPhone = (telephonyManager != null
								&&  telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (noPhone  &&  type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_TYPE", type);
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
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every caller in this class passes one of these three RingtoneManager constants, and any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. A
	 * skeleton manual list with the path, item class and modes is made the manager's current
	 * playlist before the intent is sent. The PLAYLIST_EXPANDED handler later reads the finished
	 * list back through getCurrentPlaylist.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast27183_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.path = "Podcast27183/podcast_playlist_692965_640283_27183";
		builder.kind = PlaylistKind.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27183_Episode";
		Podcast27183_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast27183_track_files);
		expandIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast27183_track_titles);
		expandIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast27183_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast27183_track_types);
		expandIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME",
				"Podcast27183_playlist.json");
		// Asks the manager to write the expanded list to the same JSON file that loadPlaylist
		// reads. This is why the EXPANDED handler does not call savePlaylist.
		expandIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives. If
		// the menu is not built yet, the request is deferred.
		showRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list. The first call creates the adapter, which may
	 * receive a null cache service. Later calls only swap in the playlist and, when bound, the
	 * cache index. It then restores the scroll position savePreferences stored and runs any
	 * deferred playback request.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast27183));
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
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlaybackAction  &&  playlist != null  &&  audioService != null) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// Item 0 starts only while the service is preparing, or while it is paused on a
				// different list. Either way the pending request is consumed.
				if (audioService.isPreparing()
						||  (audioService.isPaused()  &&  !isCurrentPlaylist)) {
					playItem(0);
				}
				pendingPlaybackAction = false;
			}
		}
	}

	private ShuffleMode getPlayOrder() {
		ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;

		//noinspection ConstantConditions
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					playOrder = audioService.getShuffleMode();
				}
				else {
					playOrder = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return (playOrder);
	}

	/**
	 * Persists the list position, player state and current track in the activity's own
	 * preferences. Nothing is written before layoutManager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, for example an empty list, and is stored as 0
			// so setupAdapter scrolls to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * True only when the bound service holds a list matching ours. It routes prev and next to the
	 * service and lets AudioServiceReceiver ignore broadcasts about other lists.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null
				&&  playlist != null
				&&  playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		//noinspection SimplifiableIfStatement
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Shows the progress indicator on the refresh action, or defers it until the menu exists.
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu built later does not restart the spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager takes the list from its static current-playlist slot, which is set before the
	 * SAVE intent is sent. The outcome is broadcast as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.action.SAVE",
				null, this, Podcast27183_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME",
				"Podcast27183_playlist.json");
		Podcast27183_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Each call cancels the previous task and starts a new one. Only the latest is kept, and it is
	 * the one onStop cancels.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Binds without starting. audioBindRequested blocks a second bind until onStop resets it, and
	 * onServiceConnected finishes the setup.
	 */
	private void startAudioService() {
		if (!audioBound  &&  !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored. Otherwise the episode screen opens at that index, and
		// FLAG_ACTIVITY_CLEAR_TOP reuses an instance already on the back stack.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast27183_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			// The episode screen reads the playlist from the manager's static slot, so it is
			// placed there before the launch.
			Podcast27183_PlaylistManager.setCurrentPlaylist(playlist);
			// The intent is started through AdHelper, wrapped in an AdLaunchAction.
			AdHelper.launch(this, new AdLaunchAction(this, intent));
		}
	}

	/**
	 * Builds a row's context menu with one group id per action and the playlist index as the item
	 * id. Remote items not in the cache get download and stream actions, while local or cached
	 * items get play controls and delete. An invalid index leaves the menu empty, including share.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		boolean isCurrent = true;
		if (playlist != null  &&  playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (audioItem != null  &&  audioItem.isRemote()  &&  !audioItem.isLocal()
						&&  !audioCacheService.isCached(audioItem.uri)) {
					if (downloadEnabled) {
						CacheStatus status = audioCacheService.getStatus(audioItem.uri);
						// A download can start unless one is queued, running or done, or the item
						// is playing. "Download and play" is also held back while the item is
						// streaming.
						boolean canDownload = (status != CacheStatus.QUEUED  &&  status != CacheStatus.DOWNLOADING
								&&  status != CacheStatus.DOWNLOADED  &&  status != CacheStatus.PLAYING);
						if (canDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheStatus.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(audioItem.uri) == CacheStatus.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing. A QUEUED item therefore still gets it.
					CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
					if (streamStatus != CacheStatus.STREAMING  &&  streamStatus != CacheStatus.DOWNLOADING
							&&  streamStatus != CacheStatus.DOWNLOADED  &&  streamStatus != CacheStatus.PLAYING) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent stays true only when the service holds our list and this row is
					// its current index. This also guarantees audioService is non-null in the
					// checks below.
					if (!(audioService != null  &&  playlist.matches(audioService.getPlaylist()))
							||  !playlist.isCurrentIndex(index)) {
						isCurrent = false;
					}
					if (isCurrent  &&  audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears while playing or paused, and rewind appears once the position
					// is past 0.
					if (isCurrent  &&  (audioService.isPlaying()  ||  audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null  &&  audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						// A row that is not current still gets rewind when the cache service saved
						// progress for it.
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null  &&  playlist.matches(audioService.getPlaylist()))
							||  !playlist.isCurrentIndex(index)) {
						isCurrent = false;
					}
					// Cached and local items use playlist.state, which syncPlaylists copies from
					// the service, instead of asking the service directly.
					AudioService.PlaybackState state = playlist.state;
					// Play is offered on any row that is not current, and on the current row
					// whenever it is not Playing. For example, a paused current row gets play and
					// stop, plus rewind if its position is past 0.
					if (!isCurrent  ||  state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing  ||  state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null  &&  audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items the cache holds.
					if (audioItem != null  &&  audioCacheService.isCached(audioItem.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27183_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from requestWriteSettingsPermission. If writing is now allowed, the stored
		// pair goes on to the storage permission step. Otherwise the pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingGroupPermission != -1 && pendingItemId != -1) {
					setRingtoneWithPermission(pendingGroupPermission, pendingItemId);
				}
			}
			else {
				pendingGroupPermission = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handles the transport buttons and the shuffle and repeat indicators.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track 0 is requested.
					intent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays our list, the service moves the track. Otherwise only
				// the local current index moves and every row is redrawn.
				if (isPlaybackActive()) {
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
				if (isPlaybackActive()) {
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
				if (getPlayOrder() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				RepeatMode repeatMode = (playlist != null  &&  playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		//noinspection SimplifiableIfStatement
		if (itemId == -1) {
			return (super.onContextItemSelected(item));
		}
		// Dispatches on the action encoded in the group id. A group not listed here returns the
		// superclass's answer.
		switch (item.getGroupId()) {
			case 1:
				handled = true;
				// With WRITE_SETTINGS granted, the request goes on to the storage permission step.
				// Otherwise the system settings screen is opened first.
				if (ringtonePermissionPending) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				handled = true;
				if (notificationPermissionPending) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				handled = true;
				if (alarmPermissionPending) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				handled = true;

				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String trackName = getNowPlayingText(audioItem);
							// When the item had neither a title nor a uri, the text equals the
							// empty form and is replaced by the app's display name.
							if (trackName.equals(getString(R.string.listening_to, ""))) {
								trackName = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
						} else {
							Toast.makeText(Podcast27183.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Podcast27183.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				handled = true;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Only the item is recorded here. onPrepareDialog for id 3 starts the
						// lookup, and the lookup ends by showing dialog 2.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Group 11 downloads with autoplay and group 12 without. A bound service is called
			// directly. Otherwise a DOWNLOAD intent starts the cache service, which later
			// broadcasts DOWNLOADED, and the receiver plays the item only when AUTOPLAY is true.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null  &&  audioItem.isRemote()  &&  !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null  &&  audioItem.isRemote()  &&  !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			// Does nothing while the cache service is unbound, since no intent fallback exists for
			// cancelling.
			case 13:
				if (playlist != null  &&  audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;

			// Streaming and playing share one path. playItem then decides from the service whether
			// the item streams or plays from the cache.
			case 14:
				playItem(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 15:
				playItem(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Pause and stop act only when the row is the service's current item on our list.
			// Other selections are consumed without action.
			case 16:
				if (audioService != null  &&  playlist != null  &&  playlist.matches(audioService.getPlaylist())
						&&  playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case 17:
				if (audioService != null  &&  playlist != null  &&  playlist.matches(audioService.getPlaylist())
						&&  playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// For the current item, the player seeks to 0 and the saved progress is zeroed. For
			// any other item, only the saved progress is zeroed. Rows are redrawn only when
			// something changed.
			case 18:
				boolean refreshListView = false;
				if (audioService != null  &&  playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&&  playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						refreshListView = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							refreshListView = true;
						}
					}
					if (refreshListView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			// A bound cache service deletes directly. Otherwise a DELETE intent starts it, and its
			// DELETED broadcast shows a toast when the uri is in our list.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			default:
				break;
		}
		// Every group handled above reports handled even when its checks skipped the action, so
		// only unknown groups reach the superclass.
		return (handled || super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast27183_activity_title);

		// setHasFixedSize tells RecyclerView that content changes do not resize it, so updates
		// skip a relayout of the view itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		boolean trackInfoPending;
		// Restores the info dialog fields, status text and refresh flags. trackInfoPending records
		// whether an info lookup or dialog was open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingTrackInfoItem != null  ||  showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		pendingPlaybackAction = false;
		// When the manager is already loading or expanding, no new request is made, and its
		// broadcast delivers the list.
		if (!Podcast27183_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast27183_track_types,
					R.array.Podcast27183_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same limit onRestart passes as
				// a literal. It becomes 0 while a track info dialog or lookup was open.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo  ||  trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A list that is not expandable is built from the four resource arrays right away,
				// so the adapter is set up without waiting for any broadcast.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.path = "Podcast27183/podcast_playlist_692965_640283_27183";
				PlaylistBuilder resourceBuilder = builder.withResources(
						this,
						R.array.Podcast27183_track_files,
						R.array.Podcast27183_track_titles,
						R.array.Podcast27183_track_descriptions,
						R.array.Podcast27183_track_types);
				resourceBuilder.kind = PlaylistKind.MANUAL;
				resourceBuilder.shuffleMode = getPlayOrder();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27183_Episode";
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		}
		else {
			// After recreation, playlistExpandable and needRefreshAction already came from the
			// saved state. Only a fresh start recomputes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Podcast27183_track_types,
						R.array.Podcast27183_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast27183_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys on this screen adjust media volume rather than ringer volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 2 is the track info dialog, and its inflated view is kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate progress shown while
		// info is fetched.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling the progress dialog stops the lookup and removes the
							// dialog, so the next showDialog(3) builds it fresh.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
					break;
				}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// findItem runs before removeItem, so a menu without a share item is skipped silently.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// The service reference is dropped after the lookup task is cancelled. Unbinding already
		// happened in onStop.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		final int id = item.getItemId();
		switch (id) {
			case R.id.preferences:
				Intent settingsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(settingsIntent);
				handled = true;
				break;

			case R.id.share:
				{
					// Share text prefers the service's now-playing text plus its current item's
					// uri, then the local current item's text, and finally the app's display name.
					String shareText = "";
					if (audioService != null  &&  audioService.hasTrack()) {
						String trackText = audioService.getNowPlayingText();
						// The no_track string counts as no text, so it is never shared.
						if (trackText != null  &&  trackText.length() > 0
								&&  !trackText.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackText);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					} else {
						if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
							shareText = getNowPlayingText(playlist.getCurrentItem());
						}
					}
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, themeColor));
					}

					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(i);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Saving first stores the list position, so setupAdapter can scroll back once the
				// expanded list arrives.
				savePreferences();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				{
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				}
				break;

			case R.id.shuffle_mode_off:
				{
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				}
				break;

			// These menu entries change the repeat mode without a toast and act only when a
			// playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// Uses the same test as onPrepareOptionsMenu: the service must hold our list and
				// the list must have a current index.
				if (playlist != null  &&  audioService != null) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					int playlistIndex = playlist.getCurrentIndex();
					if (isCurrentPlaylist  &&  playlistIndex != -1) {
						Intent i = new Intent(this, Podcast27183_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", playlistIndex);
						Podcast27183_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(i);
					}
					else {
						Toast.makeText(Podcast27183.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast27183.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			default:
				break;
		}
		return (handled  ||  super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state each time the screen leaves the foreground.
		savePreferences();
		restoringInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each of the five sections follows the same rule. Heading, divider and text are
			// VISIBLE when the field is non-empty and GONE otherwise. A missing view is skipped.
			if (showingTrackInfo  &&  trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						// The scroll is posted because the new description has not been laid out
						// yet. Scrolling at once would be clamped to the old content height.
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
					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the lookup for the item recorded by context group 6. With no item, a failure
			// runnable is posted instead.
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams fetch listener stats with AudioListeners unless the uri equals
				// lastBadHtml. In that case the dialog opens straight away with
				// LookupResult.empty(), which shows the title only.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						AudioListeners.Listener infoListener = new Podcast27183_TrackLoadCallback(this, audioItem);
						AudioListeners downloadTask = new AudioListeners(infoListener);
						trackInfoTask = downloadTask;
						downloadTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, LookupResult.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback infoListener = new Podcast27183_ShowTrackInfo(this, audioItem);
					// Items packaged as assets are read through an AssetFileDescriptor, and all
					// other items are fetched from their uri by RemoteInfoTask.
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String filePath = audioItem.uri;
							// The playlist folder prefixes the asset path. For example, folder
							// "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while a null or
							// empty folder leaves "ep1.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null  &&  !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Podcast27183_ShowItemInfo(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Podcast27183_TrackInfoFailed(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The "go to current track" entry is visible only when the bound service holds our list
		// and that list has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null  &&  audioService != null) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				item.setVisible(isCurrentPlaylist  &&  playlistIndex != -1);
			}
			else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound groups from setRingtoneWithPermission. An empty
		// grantResults, as from an interrupted request, counts as denied.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared after any outcome, including codes passed on to the
		// superclass.
		pendingGroupPermission = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. An EXPANDED status triggers a fresh expansion, and
		// SAVED reloads the JSON with the one-day limit.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast27183_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the mark again.
		restoringInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending item is saved only when non-null, so a restored null means no lookup was
		// running.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows. Otherwise no
		// value is written, and onCreate's default of 0 applies.
		if (showingTrackInfo  &&  trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onStart() {
		super.onStart();
		// Starts the bindings and receivers that onStop tears down, in the same pairing.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		// The cache service is bound with its START action, guarded by the same requested/bound
		// flags as the audio service.
		if (!cacheServiceBound  &&  !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// and clears it, so a start and stop cycle never registers twice.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
			// Every filter adds CATEGORY_DEFAULT, so only broadcasts carrying that category, or no
			// category, are matched.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27183.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved unless the manager is already saving or expanding, which avoids
		// overlapping writes to the same JSON file.
		if (playlistExpandable  &&  !Podcast27183_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound  ||  audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// The adapter drops the cache index before the cache service is unbound, so rows stop
		// reading from it first.
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheIndex((CacheIndex) null);
		}
		if (cacheServiceBound  ||  cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		// The views are dropped so the lazy lookups find them again after a restart.
		// hideRefreshProgress also clears any deferred spinner request.
		trackTitleView = null;
		progressBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no colour was found, and the previous toolbarColor is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reacts to cache broadcasts. Status changes redraw the rows, and a finished download with
	 * AUTOPLAY set starts that track. Deletions of our items are announced, a loaded cache file
	 * triggers a sync, and errors are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			shouldSyncPlayback();
			String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action)
					||  "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0) {
					int playlistIndex = -1;
					if (playlist != null) {
						playlistIndex = playlist.indexOf(fromUri);
					}
					// The uri must be in our list and AUTOPLAY must be true. Downloads started
					// from group 12 or from CacheSyncTask pass false and do not start playback.
					if (playlistIndex != -1
							&&  intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setAutoStart(shouldSyncPlayback());
						}
						// An explicit PLAY intent starts the service even when it is not bound.
						// startAudioService then binds it if no bind was requested yet.
						Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY",
								null, Podcast27183.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						startAudioService();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (fromUri != null  &&  fromUri.length() > 0) {
					// The toast appears only for files that belong to this playlist.
					if (playlist != null  &&  playlist.indexOf(fromUri) != -1) {
						Toast.makeText(Podcast27183.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the load of this screen's own cache file triggers a sync and a redraw.
				String fileName = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
				if (fileName != null  &&  fileName.equals("Podcast27183_cache.dat")) {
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
				String error = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
				if (error != null  &&  error.length() > 0) {
					Toast.makeText(Podcast27183.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing our list, so playback of
			// another screen's list never touches these rows.
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0, which shows the bar and label at the start.
				if (progressBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeCurrentText(FormatUtils.formatTime(position));
				}
				else {
					updateProgressControls();
				}
			}
			else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingText();
			}
			else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
				if (error != null) {
					// Errors replace the track title text and are kept in statusText for
					// recreation.
					showStatusText(error);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The list is read once into a local, so a playlist swap on the UI thread during the
			// loop does not change the list being walked.
			final Playlist playlist = Podcast27183.this.playlist;
			boolean result;

			// Without a playlist or a bound cache service, nothing is checked and the result is
			// false.
			if (playlist != null  &&  audioCacheService != null) {
				boolean externalStorageExists = StorageUtils.isExternalStorageMounted();
				boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// When our list is not the service's list, AudioItem.empty() is compared in
					// place of the service's current item.
					AudioItem currentItem = (isCurrentPlaylist  ?  audioService.getCurrentItem() : AudioItem.empty());

					int playlistSize = playlist.size();
					result = false;
					// The loop stops early once cancel is called, which startCacheSync and onStop
					// do.
					for (int i = 0; i < playlistSize  &&  !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (audioCacheService.contains(filename)) {
								CacheItem cacheItem = audioCacheService.getItem(filename);
								// A downloaded flag is cleared when storage is unmounted or the
								// file is gone. For example, an item marked downloaded whose file
								// was removed becomes not downloaded, and the result turns true.
								if (cacheItem.downloaded
										&&  !(externalStorageExists  &&  isFileDownloaded(filename))) {
									audioCacheService.setDownloaded(filename, false);
									result = true;
								}
								CacheStatus status = cacheItem.status;
								// Queued items are downloaded without autoplay, but only while
								// external storage is available and only for remote items that are
								// not live streams.
								if (downloadAllowed  &&  status == CacheStatus.QUEUED) {
									if (audioItem.isRemote()  &&  !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((status == CacheStatus.PLAYING  ||  status == CacheStatus.STREAMING)
										&&  (!isCurrentPlaylist  ||  !isCurrentItem)) {
									// A row still marked PLAYING or STREAMING is reset to STOPPED
									// when it is no longer the service's current item.
									audioCacheService.setStatus(filename, CacheStatus.STOPPED);
									result = true;
								}
							}

							// The current item's status is taken from the service: STREAMING or
							// PLAYING while playing, and PAUSED while paused.
							if (isCurrentPlaylist  &&  isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(filename,
												CacheStatus.STREAMING);
										result = true;
									}
									else {
										audioCacheService.setStatus(filename,
												CacheStatus.PLAYING);
										result = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(filename,
											CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded flags are checked against the
					// files.
					int playlistSize = playlist.size();
					result = false;
					for (int i = 0; i < playlistSize  &&  !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.uri;
							if (audioCacheService.contains(filename)
									&&  audioCacheService.getItem(filename).downloaded
									&&  !(externalStorageExists  &&  isFileDownloaded(filename))) {
								audioCacheService.setDownloaded(filename, false);
								result = true;
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService cacheService = audioCacheService;
				}
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Rows are redrawn only when the task was not cancelled and at least one cache entry
			// changed.
			if (!isCancelled()  &&  result  &&  recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
