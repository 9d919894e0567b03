/*
 * Shows one fixed set of podcast tracks in a RecyclerView and drives playback, downloads and track
 * info for them through two bound services. onCreate builds the playlist in one of two ways: it
 * reads it straight from string-array resources, or, when those resources are expandable, it asks
 * a playlist-manager service to load a saved JSON copy and falls back to expanding it. The manager
 * replies by broadcast, and the reply replaces the playlist field. onStart binds the audio and
 * cache services and registers four broadcast receivers; onStop saves, unbinds and unregisters
 * them, so the service and receiver fields are only meaningful between those two calls. The
 * playlist, audioService and audioCacheService fields are shared by the receivers, the context
 * menu, the cache cleanup task and the track-info dialogs. Track info is fetched when the loading
 * dialog is prepared, and the callbacks post back to the handler to fill the trackInfo fields and
 * show the info dialog.
 */
package com.mivorio.dev640283.app692965;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.Resources;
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

import com.mivorio.dev640283.app692965.AudioService.PlaybackState;
import com.mivorio.dev640283.app692965.CacheItem.CacheStatus;
import com.mivorio.dev640283.app692965.Playlist.RepeatMode;
import com.mivorio.dev640283.app692965.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for the list rows; refreshAdapter passes this activity to PodcastListAdapter in those roles.
 */
public class Podcast27180 extends MivorioActivity implements
		View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Gates the download entries in populateContextMenu. Being static, it is shared by every
	 * instance, and while it holds false neither DOWNLOAD_NOW_AND_PLAY_TRACK nor DOWNLOAD_TRACK is
	 * added to a menu.
	 */
	private static boolean     downloadEnabled   = false;

	/**
	 * One checker is shared by every instance; isParentReachable passes it this activity and the
	 * fixed key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27180_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// The parent activity class names come from a string-array resource rather than from code,
		// so they can change without touching this class.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	private static String buildEventName() {
		// Lower-cases the type label and appends a suffix, giving "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds share text in this order: the title, then an optional parenthesised list of artist,
	 * album and formatted date, then the track URI, all wrapped in the listening_to format string.
	 * For example, title T with artist A, no album and a date gives "T (A, <short date>) <uri>". A
	 * blank title shares just the URI. A null item, or a blank title with a blank URI, yields the
	 * format with an empty argument, which the share handler detects by comparing strings.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningTo = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album  = item.album;
				String date   = item.pubDate;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum  = (album != null && album.length() > 0);
				boolean hasDate   = (date != null && date.length() > 0);

				listeningTo = title;
				// Parentheses appear only when at least one of artist, album or date is present;
				// the branches below join the present ones with commas, in the order artist,
				// album, date.
				if (hasArtist || hasAlbum || hasDate)
				{
					listeningTo += " (";
					if (hasArtist)
					{
						listeningTo += artist;
						if (hasAlbum)
							listeningTo += ", " + album;
						if (hasDate)
							listeningTo += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasAlbum)
					{
						listeningTo += album;
						if (hasDate)
							listeningTo += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasDate)
					{
						listeningTo += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					listeningTo += ")";
				}

				// listeningTo holds at least the non-empty title here, so a space always separates
				// the text from the URI.
				if (listeningTo.length() > 0)
					listeningTo += " ";
				listeningTo += item.uri;
			}
			else
			{
				// Without a title, only the URI is shared, or an empty argument when the URI is
				// empty too.
				String url = item.uri;
				if (url != null && url.length() > 0)
					listeningTo = item.uri;
				else
					listeningTo = "";
			}
		}
		// The result is never empty, even for a null item, because the format string is still
		// filled with an empty argument.
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Starts the playlist manager with a LOAD action for this screen's JSON file; the answer
	 * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeInMillis
	 * is passed through unchanged. onCreate passes 0 when track info is shown or pending, and one
	 * day otherwise; onRestart always passes one day.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		// Kick off an asynchronous load of the playlist
		Intent loadIntent = new Intent("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.action.LOAD", null, this, Podcast27180_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", "Podcast27180_playlist.json");
		loadIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(loadIntent);
	}

	// For custom dialog creation
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info scroll view. onSaveInstanceState stores it,
	 * onPrepareDialog reapplies it with a posted scrollTo, and it is reset to 0 whenever new info
	 * is shown.
	 */
	int         trackInfoScrollY;

	/**
	 * Below API level 23 writing system settings needs no runtime grant, so the method returns
	 * true; from level 23 on, the system's per-app grant decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		int android_os_Build_VERSION_CODES_M = 23;
		if (Build.VERSION.SDK_INT >= android_os_Build_VERSION_CODES_M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * First step of setting a sound when the write-settings grant is missing. It stores the
	 * request type and track index, then asks the user to open the system screen for that grant.
	 * The result returns through onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which resumes
	 * requestStoragePermission with the stored values. Declining or cancelling resets both values
	 * to -1, so nothing stale is replayed later.
	 */
	private void requestSettingsPermission(int requestType, int requestId)
	{
		pendingRequestType = requestType;
		pendingRequestId2  = requestId;

		DialogInterface.OnClickListener lclick = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this application's own
						// package rather than the general list.
						intent.setData(Uri.parse("package:com.mivorio.dev640283.app692965"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestId2  = -1;
						break;
				}
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), lclick,
								new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										pendingRequestType = -1;
										pendingRequestId2  = -1;
									}
								});
	}

	/**
	 * Storage step of setting a ringtone, notification or alarm sound. When external-storage write
	 * permission is already granted, it calls setRingtone at once. Otherwise it requests the
	 * permission, showing an explanation first when the system suggests one. The request code is
	 * the sound request type, so onRequestPermissionsResult knows which sound to set; the track
	 * index waits in pendingRequestId2.
	 */
	private void requestStoragePermission(int requestType, int requestId)
	{
		pendingRequestType = requestType;
		pendingRequestId2  = requestId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener lclick = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Activity activity = Podcast27180.this;
								// Passes the stored pending type as the request code, so the
								// permission result switches on the same value that started the
								// flow.
								ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestId2  = -1;
								break;
						}
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), lclick, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestId2  = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
				// The callback method gets the result of the request.
			}
		}
		else
		{
			// Permission is already held, so the requested sound type is set immediately and the
			// pending values are cleared to -1 afterwards.
			switch (requestType)
			{
				case REQUEST_CODE_SET_NOTIFICATION:
					setRingtone(requestId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_SET_RINGTONE:
					setRingtone(requestId, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_SET_ALARM:
					setRingtone(requestId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestId2  = -1;
		}
	}

	/**
	 * Called from the loader callbacks, so all UI work is posted to handler. Stats are compared
	 * with LookupResult.empty() by identity, so only a stats object that differs from it fills
	 * the song title and server block.
	 */
	private void showTrackInfo(final AudioItem item, final LookupResult stats)
	{
		// The fetch is over, so its markers are cleared first; onSaveInstanceState then stops
		// storing the item as an interrupted fetch, and a later dialog cancel finds no task to
		// stop.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// The Runnable runs on the looper of the thread that created handler, which is where
			// dialogs and views may be touched.
			handler.post(new Runnable()
			{
				public void run()
				{
					// removeDialog also discards the cached loading dialog, so the next showDialog
					// for it builds a fresh one through onCreateDialog.
					removeDialog(DLG_TRACK_INFO_LOADING);

					if (stats != null && stats != LookupResult.empty())
					{
						// With a song title, the dialog title becomes the item title, a blank line
						// and the song title, joined by the platform line separator.
						String separator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Shoutcast style server status info
						String shoutcastInfo = "";
						// online is read as a flag: any non-zero value shows the online status
						// string.
						if (stats.online != 0)
							shoutcastInfo += getString(R.string.metadata_status_online);
						else
							shoutcastInfo += getString(R.string.metadata_status_offline);

						// Each statistic goes on its own line after the status: current and unique
						// listeners, peak, maximum, then bitrate.
						shoutcastInfo += separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						shoutcastInfo += separator + getString(R.string.metadata_peak_listeners, stats.peakListeners);
						shoutcastInfo += separator + getString(R.string.metadata_max_listeners, stats.maxListeners);
						shoutcastInfo += separator + getString(R.string.metadata_bitrate, stats.bitrate);

						trackInfoShoutcast  = shoutcastInfo;
					}
					else
					{
						// Without stats, only the item title is shown; the empty server block
						// makes onPrepareDialog hide that row.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared for this path, so those rows are hidden;
					// the description still comes from the item.
					trackInfoArtist    = "";
					trackInfoAlbum     = "";
					trackInfoYear      = "";
					trackInfoDescription = item.description;
					trackInfoScrollY   = 0;

					// showingTrackInfo is set before showDialog, so onPrepareDialog fills the
					// views and the flag survives recreation until the dialog is closed.
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Posted when the loading dialog is prepared with no pending item; it shows a long toast
	 * saying there is no current track.
	 */
	private class NoTrackItemRunnable implements Runnable
	{
		private Context context;
		public NoTrackItemRunnable(Context context)
		{
			this.context = context;
		}
		public void run()
		{
			String message = context.getString(R.string.no_current_track);
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posted when a fetch fails. It removes the loading dialog and shows a toast naming the item's
	 * URI; for a null item it does nothing.
	 */
	private class TrackInfoErrorRunnable implements Runnable
	{
		private Context   context;
		private AudioItem item;

		public TrackInfoErrorRunnable(Context context, AudioItem item)
		{
			this.context = context;
			this.item    = item;
		}
		public void run()
		{
			if (item != null)
			{
				removeDialog(DLG_TRACK_INFO_LOADING);
				String message = getString(R.string.error_getting_track_info1, item.uri) + " " +
								 getString(R.string.error_getting_track_info2);
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Receives the results of tag reads for non-live items, started in onPrepareDialog. Every path
	 * clears trackInfoItem, so a recreated activity does not treat the fetch as still pending.
	 * onTrackInfo also clears trackInfoTask before showing the dialog.
	 */
	private class TrackInfoLoadCallback
				  implements TrackInfoCallback
	{
		private Context   context;
		private AudioItem item;

		public TrackInfoLoadCallback(Context context, AudioItem item)
		{
			this.context = context;
			this.item    = item;
		}

		public void onError(Cancellable task)
		{
			// The error toast is posted to the handler, so it runs where the loading dialog can be
			// removed.
			trackInfoItem = null;
			if (handler != null)
				handler.post(new TrackInfoErrorRunnable(context, item));
		}


		public void onFileLoaded()
		{
		}


		public void onLoadCancelled()
		{
			trackInfoItem = null;
		}

		@Override
		public void onTrackInfo(final TrackInfo info)
		{
			trackInfoTask = null;
			trackInfoItem = null;
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(DLG_TRACK_INFO_LOADING);

						trackInfoTitle       = item.title;
						trackInfoAlbum       = item.album;
						trackInfoArtist      = item.artist;
						trackInfoYear        = "";
						trackInfoShoutcast   = "";
						trackInfoDescription = item.description;
						if (info != null)
						{
							if (info.album != null && info.album.length() > 0)
								trackInfoAlbum = info.album;
							if (info.artist != null && info.artist.length() > 0)
								trackInfoArtist = info.artist;
							if (info.year != null)
								trackInfoYear = info.year;

							if (info.comment != null && info.comment.length() > 0)
								trackInfoDescription = info.comment;
						}

						showingTrackInfo = true;
						showDialog(DLG_TRACK_INFO);
						isNewHtml(item.uri);
					}
				});
			}
		}
	}

	/**
	 * Receives server statistics for a live stream. On success it records the URI in lastHtml;
	 * isNewHtml then returns false for that URI, so the next info request for the same stream
	 * shows empty stats instead of fetching again.
	 */
	private class TrackReadyCallback
		implements AudioListeners.Listener
	{
		private Context   context;
		private AudioItem item;

		public TrackReadyCallback(Context context, AudioItem item)
		{
			this.context = context;
			this.item    = item;
		}

		@Override
		public void onResult(LookupResult stats)
		{
			lastHtml = item.uri;
			showTrackInfo(item, stats);
		}
		@Override
		public void onError(String message, int code)
		{
			// Clearing the item first means a recreation after this error does not restart the
			// fetch.
			trackInfoItem = null;
			if (handler != null)
				handler.post(new TrackInfoErrorRunnable(context, item));
		}


		public void onDownloadCancelled()
		{
			trackInfoItem = null;
		}
	}

	/**
	 * Text for the rows of the track-info dialog; a null or empty value hides the row's heading,
	 * divider and text in onPrepareDialog. These are saved and restored across recreation together
	 * with showingTrackInfo.
	 */
	String   trackInfoTitle;
	String   trackInfoAlbum;
	String   trackInfoArtist;
	String   trackInfoYear;
	String   trackInfoShoutcast;
	String   trackInfoDescription;

	/**
	 * trackInfoItem is the item whose info is being fetched: it is set when the user picks the
	 * menu entry and cleared by a callback, a cancel or an error. While it is non-null it is
	 * saved, which tells onCreate a fetch was interrupted. trackInfoTask is the running fetch,
	 * kept so the dialog cancel and onDestroy can stop it.
	 */
	AudioItem     trackInfoItem;
	Cancellable          trackInfoTask;
	/**
	 * URI of the last live stream whose stats were fetched successfully. It is volatile so a write
	 * from the stats callback is seen by the main thread, whatever thread the callback runs on.
	 */
	volatile String         lastHtml;

	/**
	 * True when the track resources must be expanded by the playlist manager; it gates saving in
	 * onStop and re-requesting in onRestart, and it survives recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to play track 0 once both the playlist and the audio service exist; refreshAdapter
	 * and the audio connection each consume it.
	 */
	private boolean pendingAutoStart;
	/**
	 * Set when a configuration change retains the instance, and cleared again in every onPause.
	 */
	private boolean configRetained;

	// Takes over the service's current track and playback state when the service plays this playlist
	private void syncWithService(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new list.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// Both callers have already set the playlist field to newPlaylist, so this checks
				// whether the service holds that very object. If it does not, the service's list
				// must still match the new one, or the method returns without handing anything
				// over.
				if (!serviceList.sameAs((Object) playlist))
				{
					if (!serviceList.matches(newPlaylist))
						return;

					// The service's current index is kept only if it still points at the service's
					// current item. Otherwise that item is looked up in the new list, first as an
					// item and then by its URI. Example: if the service index is 4 but its current
					// item now sits at position 2 of the new list, index 2 is chosen.
					int currentIndex = serviceList.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(serviceItem.uri);
						}
						else currentIndex = -1;
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The playback state is copied even when the service already holds this exact list
				// object.
				newPlaylist.state = audioService.getState();
			}
			// The service is switched to the new list and tagged with this screen's player type.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}

	/**
	 * Applies the playlist manager's replies. Loaded and expanded lists both replace the playlist
	 * field, keep the previous repeat mode and take the shuffle mode from getPlayOrder. Only the
	 * loaded path saves again, and only the expanded path stops the refresh spinner. A failed load
	 * starts an expansion, which later returns here as PLAYLIST_EXPANDED.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the field is replaced: the service receives the new list only if
				// it had none, or if its list matched the old one, so a non-matching list on the
				// service is left in place.
				boolean      replaceOnService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// With no previous playlist, repeat falls back to OFF.
				RepeatMode        repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode        shuffleMode = getPlayOrder();
				Playlist newPlaylist  = Podcast27180_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshAdapter();
					// savePlaylist publishes this list as the manager's current one before the
					// save starts.
					savePlaylist();
					if (replaceOnService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					// Rebuilds the options menu, so the go-to-current-track item reflects the new
					// list in onPrepareOptionsMenu.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Not found! So expand it
				expandPlaylist();
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean      replaceOnService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				RepeatMode        repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode        shuffleMode = getPlayOrder();
				Playlist newPlaylist  = Podcast27180_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshAdapter();
					if (replaceOnService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}

					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name and is converted with valueOf, which throws
				// IllegalArgumentException for a name that is not a PlaylistStatus constant. Only
				// ERROR_EXPANDING triggers a reaction: stopping the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Codes for the three sound types. Each value serves as the context-menu group id, the
	 * permission request code and the pending request type, so a single value routes the menu
	 * choice, the storage step and the permission result.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE      = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION  = 2;
	private static final int REQUEST_CODE_SET_ALARM         = 3;
	/**
	 * Used only with startActivityForResult for the write-settings screen, and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS	= 50;

	// Context menu groups
	private static final int REQUEST_CODE_SHARE_TRACK       = 4;
	/**
	 * Context-menu group ids: populateContextMenu adds each action with one of these as its group
	 * and the row index as its item id, and onContextItemSelected switches on the group.
	 */
	private static final int VIEW_TRACK_INFO                = 6;
	private static final int DOWNLOAD_NOW_AND_PLAY_TRACK    = 11;
	private static final int DOWNLOAD_TRACK                 = 12;
	private static final int CANCEL_DOWNLOAD_TRACK          = 13;
	private static final int STREAM_TRACK                   = 14;
	private static final int PLAY_TRACK_FROM_LOCAL          = 15;
	private static final int PAUSE_TRACK                    = 16;
	private static final int STOP_TRACK                     = 17;
	private static final int REWIND_TRACK                   = 18;
	private static final int DELETE_TRACK                   = 19;

	/**
	 * True while the info dialog should be visible; its OK button or a cancel clears it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means the colour has not been read yet; onCreate then takes the theme colour, which also
	 * feeds the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * -1 in both means no sound request is pending; otherwise they hold the request type and the
	 * track index between the permission steps.
	 */
	private int pendingRequestType   = -1;
	private int pendingRequestId2	 = -1;

	/**
	 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on them.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_TRACK_INFO_LOADING = 3;

	/**
	 * Written to the service's playerType, and sent with play and start intents, each time this
	 * screen hands its playlist to the service.
	 */
	private static final int AUDIO_PLAYER_TYPE = 2;

	/**
	 * Refreshed from preferences in every onStart.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;

	private Playlist playlist;
	private CacheIndex 		  	cacheSource;
	private SeekBar             seekBar;
	private TextView            currentTimeView;
	private TextView            trackTitleView;

	/**
	 * refreshAnimating records a spinner request made before the refresh item existed;
	 * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;

	private String statusText;
	private Toast toast = null;

	/**
	 * Stores the text so it is saved in the instance state. The view is looked up lazily because
	 * onStop and playTrack set the cached reference back to null.
	 */
	private void showTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private int defaultTrackIndex  = -536870913;
	private int defaultSeekPosition = -536870913;
	private int toolbarColor;

	/**
	 * Checks the choice, then hands the item, the playlist folder and the sound type to
	 * SetRingtoneService. It requires mounted external storage, a playlist and a valid index. It
	 * refuses live streams for every type, and refuses the phone ringtone type on devices that
	 * report no phone radio. Each refusal is a long toast naming the reason.
	 */
	private void setRingtone(int index, int ringtoneType)
	{

		if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem  item =
					playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					boolean canSetRingtone = true;
					// A live stream fails for every sound type, and no service is started, since
					// canSetRingtone is only checked in the other branch.
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Devices without a phone radio can't use a ringtone
						boolean isCellular = !((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
						// Notification and alarm sounds are still allowed on such devices; only
						// the phone ringtone type is refused.
						if (!isCellular && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							// Wifi network
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							canSetRingtone = false;
						}


						if (canSetRingtone)
						{
							// Kick off background load
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneLabel(int ringtoneType)
	{
		String label = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	/**
	 * Feature switches: each sound-setting menu group is acted on only while its flag is true,
	 * shareEnabled controls the row share entry, and showShareAction controls the toolbar share
	 * action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Publishes a new manual playlist, carrying path, kind, modes and item class, as the manager's
	 * current one. It then starts an EXPAND with the resource ids of the file, title, description
	 * and type arrays, and asks the manager to save afterwards. The reply is PLAYLIST_EXPANDED or
	 * an ERROR broadcast, and the refresh spinner runs until one arrives.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent =
			new Intent("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27180_PlaylistManager.class);

		// Create a playlist that holds the track file names and titles
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Uses the same path string as the list built directly in onCreate.
		builder.path = "Podcast27180" + "/" + "podcast_playlist_692965_640283_27180";
		builder.kind = Playlist.PlaylistKind.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27180_Episode";

		// Kick off an asynchronous expansion
		Podcast27180_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource ids, not their contents, are sent; the manager reads the arrays itself.
		serviceIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27180_track_files);
		serviceIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27180_track_titles);
		serviceIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27180_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27180_track_types);
		serviceIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", "Podcast27180_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshSpinner();
	}

	/**
	 * Yields ShuffleMode.SEQUENTIAL. New, loaded and expanded playlists all take their shuffle
	 * mode from here.
	 */
	private ShuffleMode getPlayOrder()
	{
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Creates the list adapter on first use; otherwise it hands the existing adapter the current
	 * playlist and, when bound, the cache index. It then scrolls to the row saved as listIndex by
	 * savePlaybackState, defaulting to 0.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast27180));
			else
			{
				PodcastListAdapter adapter = ((PodcastListAdapter) recyclerView.getAdapter());
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setCacheIndex(audioCacheService);
				}
			}

			// Go to saved item
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending auto-start plays track 0 only when the service is preparing, or is paused
			// on a different list. Either way the request is consumed as soon as both the playlist
			// and the service exist.
			if (pendingAutoStart)
			{
				if ((playlist != null) && (audioService != null))
				{
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentPlaylist))
					{
						playTrack(0);
					}
					pendingAutoStart = false;
				}
			}
		}
	}

	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioStarted = false;
	private AudioServiceReceiver audioReceiver;
	/**
	 * On connection, the activity adopts the service's list when that list is non-empty and
	 * matches its own; otherwise it gives its own list to the service. It then restarts the cache
	 * cleanup, so row statuses agree with the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			audioBound = true;
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( (servicePlaylist != null) &&
					(servicePlaylist.size() != 0))
				{
					if (playlist.matches(servicePlaylist))
					{
						// Adopting the service's object makes later index and state reads follow
						// the service directly.
						playlist = servicePlaylist;
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoStart(true);

						PodcastListAdapter adapter = ((PodcastListAdapter) recyclerView.getAdapter());
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// A missing or empty service list is replaced by this screen's list, with
					// auto-start enabled.
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoStart(true);
				}

				// Bring the cached items' status in line with the service
				if (cleanupTask != null)
					cleanupTask.cancel(true);
				// A new task object is created each time because an AsyncTask instance can execute
				// only once; the previous one is cancelled first.
				cleanupTask = new CacheCleanupTask();
				if (cleanupTask != null)
					cleanupTask.execute();


				// The auto-start is consumed here, because the service has just become available.
				if (pendingAutoStart)
				{
					playTrack(0);
					pendingAutoStart = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * audioStarted marks a bind already requested, so repeated calls before the connection arrives
	 * do not bind twice; onStop clears both flags after unbinding.
	 */
	private void bindAudioService()
	{
		if (!audioBound && !audioStarted)
		{
			audioStarted = true;
			Intent serviceIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Created while the activity is constructed, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connection, it asks the cache service to load this screen's cache file, re-enables
	 * auto-start when the service plays a matching list, gives the adapter the cache index and
	 * restarts cleanup. The LOADED broadcast for that file later restarts cleanup once more.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder  = (ServiceBinder) service;
			audioCacheService	  = (AudioCacheService) binder.service.get();
			cacheBound            = true;

			// Load this activity's cache index
			audioCacheService.requestCache("Podcast27180_cache.dat");

			if ((audioService != null) &&
				(playlist != null) &&
				playlist.matches(audioService.getPlaylist()))
			{
				audioService.setAutoStart(true);
			}

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheIndex(audioCacheService);

			if (cleanupTask != null)
				cleanupTask.cancel(true);
			cleanupTask = new CacheCleanupTask();
			if (cleanupTask != null)
				cleanupTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The adapter loses its cache index, so rows stop reading from a service that is no
			// longer bound.
			cacheBound = false;
			cacheSource = null;
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheIndex((CacheIndex) null);
		}
	};

	private AudioCacheService audioCacheService;

	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * True only for a non-empty name whose path inside the cache service exists on disk; false
	 * whenever the cache service is not bound.
	 */
	private boolean cachedFileExists(String filename)
	{
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
				new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Runs off the main thread to reconcile cache entries with storage and with the audio service.
	 * It returns whether any entry changed, so onPostExecute redraws the list once. Downloaded
	 * entries whose storage is unmounted, or whose file is gone, are marked not downloaded. With
	 * the audio service bound, it re-requests queued remote downloads, resets stale playing or
	 * streaming marks to STOPPED, and marks the current track PLAYING, STREAMING or PAUSED.
	 */
	final class CacheCleanupTask extends AsyncTask<Object, Integer, Boolean>
	{
		public CacheCleanupTask()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Results of a cancelled task are dropped, and an unchanged cache causes no redraw.
			if (!isCancelled() && changed)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter =
						((RecyclerView.Adapter) recyclerView.getAdapter());
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			// The field is read once into a local, so the whole pass works on one playlist even if
			// a broadcast replaces the field in the meantime.
			final Playlist playlist = Podcast27180.this.playlist;
			boolean itemsChanged = false;
			if ((playlist != null) && (audioCacheService != null))
			{
				// Two separate storage checks: downloaded marks are kept only while storage is
				// mounted, and queued downloads resume only while storage is available.
				boolean keepDownloadedFiles = (StorageUtils.isExternalStorageMounted());
				boolean downloadQueuedItems = (StorageUtils.isExternalStorageAvailable());
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another list, an empty item is compared, so no row
					// counts as the current track.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int index = 0; index < count; ++index)
					{
						// Cancellation is checked for each item, so the cancel in onStop ends the
						// loop early.
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							String     filename  = item.uri;
							boolean         isCurrentTrack = item.isSameAs(currentItem);

							if (audioCacheService.contains(filename))
							{
								CacheItem  cacheItem   = audioCacheService.getItem(filename);
								if (cacheItem.downloaded)
								{
									if (!keepDownloadedFiles || !cachedFileExists(filename))
									{
										// Force a decache
										audioCacheService.setDownloaded(filename, false);
										itemsChanged = true;
									}
								}

								CacheStatus status = cacheItem.status;
								if (downloadQueuedItems && (status == CacheStatus.QUEUED))
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										// Restarts a queued download with the same arguments as a
										// plain download from the context menu; live streams and
										// local items are skipped.
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if (((status == CacheStatus.PLAYING) || (status == CacheStatus.STREAMING)) && (!isCurrentPlaylist || !isCurrentTrack))
								{
									// Clean up status to truth on startup
									audioCacheService.setStatus(filename, CacheStatus.STOPPED);
									// A row still marked playing or streaming that is not the
									// service's current track is reset to STOPPED.
									itemsChanged = true;
								}
							}

							// The current track's mark is then set from the live service state; a
							// service that is neither playing nor paused leaves the mark
							// unchanged.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(filename, CacheStatus.STREAMING);
										itemsChanged = true;
									}
									else
									{
										audioCacheService.setStatus(filename, CacheStatus.PLAYING);
										itemsChanged = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(filename, CacheStatus.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}

				}
				else
				{
					// Without the audio service, only the downloaded marks are checked.
					int count = playlist.size();
					for (int index = 0; index < count; ++index)
					{
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							String filename  = item.uri;
							if (audioCacheService.contains(filename))
							{
								CacheItem cacheItem = audioCacheService.getItem(filename);
								if (cacheItem.downloaded)
								{
									if (!keepDownloadedFiles || !cachedFileExists(filename))
									{
										// Force a decache
										audioCacheService.setDownloaded(filename, false);
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxes the flag for the Boolean result type of the task.
			return new Boolean(itemsChanged);
		}
	}

	private CacheCleanupTask cleanupTask;

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A receiver class to receive broadcasts from the AudioService class as it
	 * plays back tracks.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays a list matching this screen's, so
			// another list's progress never shows here.
			if (isPlaylistActive())
			{
				if ("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", 0);

					// A state change redraws every row, so status indicators follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev640283.app692965.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position extra drives both the seek bar and the elapsed-time label;
						// nothing is updated while seekBar is null.
						int position = intent.getIntExtra("com.mivorio.dev640283.app692965.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(FormatUtils.formatTime(position));
					}
				}
				else if ("com.mivorio.dev640283.app692965.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev640283.app692965.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev640283.app692965.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
					// Service errors replace the title text and are kept in statusText for
					// recreation.
					if (message != null)
						showTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles cache-service broadcasts. A status change redraws the list. A finished download
	 * flagged for autoplay starts that track. Deleting a file from this list is announced. The
	 * LOADED event for this screen's cache file restarts cleanup.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (filename != null && (filename.length() > 0))
				{
					int index = -1;
					if (playlist != null)
						index = playlist.indexOf(filename);
					boolean isInPlaylist = (index != -1);
					// Only files in this playlist with a true AUTOPLAY extra start playback; the
					// track is found by URI, so a URI at index 3 sends TRACK_INDEX 3.
					if (isInPlaylist && intent.getBooleanExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false))
					{
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = AUDIO_PLAYER_TYPE;
							audioService.setAutoStart(true);
						}

						Intent playIntent = new Intent("com.mivorio.dev640283.app692965.audio.action.PLAY", null, Podcast27180.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
						startService(playIntent);
						// Binding afterwards lets the activity reach the service it has just
						// started; bindAudioService ignores the call when already bound or
						// binding.
						bindAudioService();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FROM_URI");
				if (filename != null && (filename.length() > 0))
				{
					int index = -1;
					if (playlist != null)
						index = playlist.indexOf(filename);
					boolean isInPlaylist = (index != -1);
					if (isInPlaylist)
					{
						Toast.makeText(Podcast27180.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.FILENAME");
				// Cache files of other screens are ignored by name.
				if (filename != null && filename.equals("Podcast27180_cache.dat"))
				{
					if (cleanupTask != null)
						cleanupTask.cancel(true);
					cleanupTask = new CacheCleanupTask();
					if (cleanupTask != null)
						cleanupTask.execute();

					// Refresh the display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.ERROR_MESSAGE");
				if (message != null && (message.length() > 0))
					Toast.makeText(Podcast27180.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The list to save is handed over by making it the manager's current playlist before the SAVE
	 * intent starts; the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		// Kick off an asynchronous save of the playlist
		Intent saveIntent = new Intent("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.action.SAVE", null, this, Podcast27180_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev640283.app692965.PlaylistManager.extra.FILENAME", "Podcast27180_playlist.json");
		Podcast27180_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Display rotation captured in onCreate; it stays -1 when no display is found.
	 */
	private int rotation = -1;

	/**
	 * Expands the refresh action view when the item exists; otherwise it sets refreshAnimating, so
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else refreshAnimating = true;
	}

	/**
	 * Collapses the action view if present and always clears the deferred request.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshAnimating = false;
	}

	/**
	 * Sets up the list and restores dialog and refresh state, then decides how to get the
	 * playlist. If the manager is idle, expandable resources go through loadPlaylist and plain
	 * resources are built into the list here. If the manager is busy, only the spinner is resumed,
	 * and the result arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast27180_activity_title);

		// Setup view
		recyclerView    = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip relayout when items
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ThemeHelper.getThemeColor(this);

		boolean deferTask = false;
		if ((savedInstanceState != null))
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a track-info fetch was interrupted; deferTask then makes
			// loadPlaylist use a maximum age of 0.
			trackInfoItem      = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				deferTask = true;

			trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showTrackTitle(statusText);

			// The spinner request and refresh flags are restored, so onCreateOptionsMenu shows the
			// same state as before recreation.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoStart = false;

		// While the manager is loading or expanding, no new request is sent; the running job
		// answers the receiver registered in onStart.
		if (!Podcast27180_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
														R.array.Podcast27180_track_types,
														R.array.Podcast27180_track_files);

			if (playlistExpandable)
			{
				// Playlist is expandable, show refresh item
				needRefreshAction = true;

				// If this is a fresh start, we will load any saved playlist contents, which could
				// be blank triggering an expand
				long maxAge = ((showingTrackInfo || deferTask) ? 0 : 86400000L);
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable resources are turned into the playlist at once and shown without
				// a manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Podcast27180" + "/" + "podcast_playlist_692965_640283_27180";
				builder = builder.withResources(this, R.array.Podcast27180_track_files,
												R.array.Podcast27180_track_titles,
												R.array.Podcast27180_track_descriptions,
												R.array.Podcast27180_track_types);
				builder.kind      = Playlist.PlaylistKind.MANUAL;
				builder.shuffleMode  = getPlayOrder();
				builder.repeatMode   = RepeatMode.OFF;
				builder.itemClassName = "com.mivorio.dev640283.app692965.Podcast27180_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start during a running job, expandability is worked out again so the
			// refresh item appears; after recreation, the saved flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
															R.array.Podcast27180_track_types,
															R.array.Podcast27180_track_files);

			   needRefreshAction = playlistExpandable;
			}

			boolean expanding = Podcast27180_PlaylistManager.isExpanding(this);
			if (expanding)
				startRefreshSpinner();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is read once here.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item is shown only when the service plays a matching list that
		// has a current index other than -1.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				item.setVisible(isCurrentPlaylist && (currentIndex != -1));
			}
			else item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes equal the sound types, so a granted storage permission sets that sound for
		// the stored track index. A denial sets nothing, and the pending values are reset to -1 on
		// every path.
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestId2, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestId2, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestId2, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestId2  = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Dispatches on the group id set in populateContextMenu; the item id carries the playlist
		// index. An item id of -1, or an unknown group, goes to the superclass.
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case REQUEST_CODE_SET_RINGTONE:
				{
					// Setting a sound passes two gates: first the write-settings grant, then
					// storage permission. Without the grant, the settings screen is offered and
					// the flow resumes in onActivityResult.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(REQUEST_CODE_SET_RINGTONE, itemId);
						else requestSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);
					}
					break;
				}

				case REQUEST_CODE_SET_NOTIFICATION:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, itemId);
						else requestSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, itemId);
					}
					break;
				}

				case REQUEST_CODE_SET_ALARM:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(REQUEST_CODE_SET_ALARM, itemId);
						else requestSettingsPermission(REQUEST_CODE_SET_ALARM, itemId);
					}
					break;
				}

				case REQUEST_CODE_SHARE_TRACK:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String listeningTo = buildListeningText(audioItem);
								// A track with no usable title or URI yields exactly the format
								// with an empty argument; that text is then replaced by the format
								// filled from ThemeHelper.getDisplayName.
								if (listeningTo.equals(getString(R.string.listening_to, "")))
									listeningTo = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, accentColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;
				}

				case VIEW_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// Only records the item and shows the loading dialog; the fetch itself
							// starts in onPrepareDialog.
							trackInfoItem = audioItem;
							showDialog(DLG_TRACK_INFO_LOADING);
						}
					}
					break;
				}

				case DOWNLOAD_NOW_AND_PLAY_TRACK:
				{
					if (playlist != null)
					{
						AudioItem audioItem  = playlist.getItem(itemId);
						// Downloads apply only to remote, non-live items. Without a bound cache
						// service, the request goes out as a DOWNLOAD intent that starts the
						// service, with AUTOPLAY true, so its DOWNLOADED broadcast starts
						// playback.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true);
							else
							{
								// Request downloads to start up again
								Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}

				case DOWNLOAD_TRACK:
				{
					if (playlist != null)
					{
						AudioItem audioItem  = playlist.getItem(itemId);
						// Same checks as above, with AUTOPLAY false in the intent fallback.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, false);
							else
							{
								// Request downloads to start up again
								Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev640283.app692965.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case CANCEL_DOWNLOAD_TRACK:
				{
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem  = playlist.getItem(itemId);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				}

				case STREAM_TRACK:
				{
					// Stream and local play both go through playTrack; the menu group only decides
					// which label was shown.
					playTrack(itemId);
					break;
				}

				case PLAY_TRACK_FROM_LOCAL:
				{
					playTrack(itemId);
					break;
				}

				case PAUSE_TRACK:
				{
					// Pause and stop act only on the row the service is currently playing from
					// this list.
					if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoStart(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case STOP_TRACK:
				{
					if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoStart(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;
				}

				case REWIND_TRACK:
				{
					// Rewinding the active track seeks the service to 0 and clears its saved
					// progress. For any other row only the saved progress is reset, so its next
					// playTrack sends SEEK_TO 0.
					if ((audioService != null) && (playlist != null))
					{
						boolean updated = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = AUDIO_PLAYER_TYPE;
							audioService.setAutoStart(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							updated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							updated = true;
						}
						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case DELETE_TRACK:
				{
					if (playlist != null)
					{
						AudioItem audioItem  = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// With no bound cache service, a DELETE intent starts the service to
							// do the deletion.
							if (audioCacheService != null)
								audioCacheService.delete(audioItem.uri);
							else
							{
								// Request delete to start up again
								Intent intent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640283.app692965.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default:
				{
					// Unknown groups return the superclass result directly.
					return super.onContextItemSelected(item);
				}
			}
		}
		else handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and playback state are saved on every pause, so refreshAdapter can
		// restore the row after recreation.
		savePlaybackState();

		configRetained = false;
	}

	/**
	 * Saves the first fully visible row (0 when none) to this activity's private preferences, plus
	 * the player state name and current index when a playlist exists. refreshAdapter reads
	 * listIndex back. commit writes synchronously before returning.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisibleIndex == RecyclerView.NO_POSITION)
				completelyVisibleIndex = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", completelyVisibleIndex);
					if (playlist != null)
					{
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
		// Flag that the configuration is being retained
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Saves a pending fetch item, the dialog text, the dialog's scroll offset while shown, and
		// the refresh and status flags; onCreate reads the same keys.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					// The offset is read from the live view, because the field only changes when
					// the dialog is prepared or reset.
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart()
	{
		// Binds both services and registers the four receivers. Each step is guarded by its flag
		// or null check, so a second onStart without an onStop adds nothing. Connections arrive
		// asynchronously, so broadcasts can reach the receivers before the services are bound.
		super.onStart();

		// The default play mode is re-read on every start, so changes made on the preferences
		// screen take effect.
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		// cacheBinding covers the time between bindService and the connection callback.
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev640283.app692965.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev640283.app692965.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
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

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640283.app692965.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640283.app692965.Podcast27180.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onRestart()
	{
		// For expandable lists, data is re-requested from the manager's last status: after an
		// expansion it expands again, and after a save it loads with a one-day maximum age.
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();

			PlaylistStatus status = Podcast27180_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		// Reverses onStart: it saves the list when the manager is idle, cancels cleanup, unbinds
		// both services, detaches the cache index from the adapter, unregisters the receivers and
		// drops cached views.
		super.onStop();

		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Podcast27180_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cleanupTask != null)
		{
			cleanupTask.cancel(true);
			cleanupTask = null;
		}

		// audioStarted also covers a bind requested but not yet connected, so that bind is
		// released too.
		if (audioBound || audioStarted)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioStarted = false;
		}

		PodcastListAdapter adapter = ((PodcastListAdapter) recyclerView.getAdapter());
		if (adapter != null)
			adapter.setCacheIndex((CacheIndex) null);

		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped, so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	private boolean blinkVisible = false;

	/**
	 * Each run toggles the elapsed-time label between visible and invisible; nothing happens while
	 * the label has not been found.
	 */
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch and drops references, so late callbacks find no task or
		// item.
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When showShareAction is set, the share action is always shown in the toolbar with its
		// icon; otherwise it is removed.
		if (showShareAction)
		{
			MenuItem miShareAction = menu.findItem(R.id.share);
			if (miShareAction != null)
			{
				miShareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (miShareAction != null)
				{
					miShareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					miShareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable lists, and a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Applies the mode to the service and to the local list, and stores its name under REPEAT_MODE
	 * in a named shared-preferences file. The message appears in one reused toast, so repeated
	 * taps replace its text instead of queueing new toasts; a null or empty message shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// Update the audio service
		if (audioService != null)
			audioService.setRepeatMode(mode);

		// Update the playlist locally
		if (playlist != null)
			playlist.repeatMode = mode;

		// Save the prefs for the next time around
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev640283.app692965.SoundBoardActivity", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && (message.length() > 0))
		{
			if (message != null && (message.length() > 0))
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Copies the service position to the seek bar and time label, and reschedules itself 1000 ms
	 * later while the service is playing. A position of -1 shows 0:00 in the label. It stops
	 * rescheduling as soon as the service is not playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if ((audioService != null))
			{
				if ((seekBar != null))
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(FormatUtils.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True when both objects exist and the service's list matches this screen's.
	 */
	private boolean isPlaylistActive()
	{
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Marks the index as current, hands the list to the service and starts a play intent for that
	 * index. When the cache service knows a saved position for the track, 0 included, the intent
	 * also carries it as SEEK_TO. Nothing starts without a bound service or an adapter row at that
	 * index. Binding again when audioBound is false covers a service that disconnected while its
	 * object is still held.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setAutoStart(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				// Resume from the saved position
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0)
					playIntent.putExtra("com.mivorio.dev640283.app692965.extra.SEEK_TO", position);
			}
			startService(playIntent);
			// Forces a fresh lookup of the title view on the next update.
			trackTitleView = null;
			if (!audioBound)
			{
				audioStarted = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onClick(View button)
	{
		// Transport buttons. Play, pause and stop always go to the service. Prev and next go to
		// the service when it plays this list; otherwise they only move the local current index
		// and redraw. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		if (button != null)
		{
			int id = button.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the list's current index, or index 0 when there is no list.
					playIntent.putExtra("com.mivorio.dev640283.app692965.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev640283.app692965.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
					startService(playIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				ShuffleMode currentMode = getPlayOrder();
				ShuffleMode newMode     = (currentMode == ShuffleMode.SEQUENTIAL) ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				int message  = (newMode == ShuffleMode.SEQUENTIAL) ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on;
				String messageString = getString(message);
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycle the repeat mode: off -> one track -> all tracks -> off ->...
				RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				String statusString;

				switch (currentMode)
				{
					case OFF:
					{
						statusString = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, statusString);
						break;
					}

					case ONE_TRACK:
					{
						statusString = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, statusString);
						break;
					}

					case ALL_TRACKS:
					{
						statusString = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, statusString);
						break;
					}

					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indices are ignored. Otherwise the episode screen opens for the row, receiving
		// the index while this list is published as the manager's current playlist; the launch
		// goes through AdHelper.
		if (index >= 0)
		{
			Intent intent = new Intent(this, Podcast27180_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast27180_PlaylistManager.setCurrentPlaylist(playlist);
			AdHelper.launch(this, new AdLaunchAction(this, intent));
		}
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int index)
	{
		// Builds a row's menu with the group ids handled in onContextItemSelected and the row
		// index as item id. Remote, uncached items get download, cancel, stream, pause, stop and
		// rewind entries based on their cache status. Other items get play, pause, stop and rewind
		// based on the list state, plus delete when cached. Share is added for every valid row,
		// and it is the only entry when no cache service is bound.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null)
			{
				if (item != null &&
					item.isRemote() && !item.isLocal() &&
					!audioCacheService.isCached(item.uri))
				{
					if (downloadEnabled)
					{
						String filename = item.uri;
						boolean canDownload = false;
						if (audioCacheService != null)
						{
							CacheStatus cacheStatus = audioCacheService.getStatus(filename);
							// Download is offered unless the file is queued, downloading,
							// downloaded or playing; the download-and-play entry is also hidden
							// while the file is streaming.
							canDownload = ((cacheStatus != CacheStatus.QUEUED) &&
											(cacheStatus != CacheStatus.DOWNLOADING) &&
											(cacheStatus != CacheStatus.DOWNLOADED) &&
											(cacheStatus != CacheStatus.PLAYING));
						}
						if (canDownload)
						{
							if (audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING)
								menu.add(DOWNLOAD_NOW_AND_PLAY_TRACK, index, 0, R.string.audio_context_menu_download_and_play);

							menu.add(DOWNLOAD_TRACK, index, 0, R.string.audio_context_menu_download);
						}
					}
					String filename = item.uri;

					boolean canCancel = false;
					if (audioCacheService != null)
						canCancel = (audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING);

					if (canCancel)
						menu.add(CANCEL_DOWNLOAD_TRACK, index, 0, R.string.audio_context_menu_cancel_download);

					boolean canStream = false;
					if (audioCacheService != null)
					{
						CacheStatus cacheStatus = audioCacheService.getStatus(filename);
						// Streaming is offered unless the file is already streaming, downloading,
						// downloaded or playing.
						canStream = ((cacheStatus != CacheStatus.STREAMING) &&
									 (cacheStatus != CacheStatus.DOWNLOADING) &&
									 (cacheStatus != CacheStatus.DOWNLOADED) &&
									 (cacheStatus != CacheStatus.PLAYING));
					}

					if (canStream)
						menu.add(STREAM_TRACK, index, 0, R.string.audio_context_menu_stream);

					// A row is active when the service plays this list and the row is its current
					// index.
					boolean isActive = (audioService != null) &&
									   playlist.matches(audioService.getPlaylist()) &&
									   playlist.isCurrentIndex(index);

					if (isActive && audioService.isPlaying())
						menu.add(PAUSE_TRACK, index, 0, R.string.audio_context_menu_pause);

					if (isActive && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(STOP_TRACK, index, 0, R.string.audio_context_menu_stop);

						// Rewind appears only once the service position has moved past 0.
						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(REWIND_TRACK, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(REWIND_TRACK, index, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					boolean isActive = (audioService != null) &&
									   playlist.matches(audioService.getPlaylist()) &&
									   playlist.isCurrentIndex(index);
					// Local entries take the state from the list itself rather than asking the
					// service.
					PlaybackState state = playlist.state;

					if (!isActive ||
						(state != PlaybackState.Playing))
						menu.add(PLAY_TRACK_FROM_LOCAL, index, 0, R.string.audio_context_menu_play);

					if (isActive)
					{
						if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing))
							menu.add(PAUSE_TRACK, index, 0, R.string.audio_context_menu_pause);

						if (state != PlaybackState.Stopped)
							menu.add(STOP_TRACK, index, 0, R.string.audio_context_menu_stop);

						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(REWIND_TRACK, index, 0, R.string.audio_context_menu_rewind);
					}
					else
					{
						if (audioCacheService.getProgress(item.uri) > 0)
							menu.add(REWIND_TRACK, index, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null)
					{
						if (audioCacheService.isCached(item.uri))
							menu.add(DELETE_TRACK, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
				menu.add(REQUEST_CODE_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handles the toolbar actions; anything left unhandled falls through to the superclass.
		boolean handled = true;

		int itemId = item.getItemId();
		switch (itemId)
		{
			case  R.id.goto_current_track:
			{
				if ((playlist != null) && (audioService != null))
				{
					boolean isActive  = playlist.matches(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isActive && (index != -1))
					{
						Intent intent = new Intent(this, Podcast27180_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast27180_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
					else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}

			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			}

			case R.id.repeat_mode_single:
			{
				// The repeat-mode items need a playlist; without one they are reported as
				// unhandled.
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;

				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				ShuffleMode newMode =  Playlist.ShuffleMode.SHUFFLE;

				handled = false;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so the refreshed list returns to
				// the same row.
				savePlaybackState();

				expandPlaylist();
				break;
			}

			case R.id.share:
			{
				String sound = "";
				AudioItem trackItem = null;
				// Prefers the service's now-playing text and the URI of its current item.
				// Otherwise the text is built from the list's current item. When both give
				// nothing, the format is filled from ThemeHelper.getDisplayName.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						sound = getString(R.string.listening_to, title);

					trackItem = audioService.getCurrentItem();
					if (trackItem != null)
					{
						if (sound.length() > 0)
							sound += " ";
						sound += trackItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					trackItem = playlist.getCurrentItem();
					sound     = buildListeningText(trackItem);
				}
				if (sound.length() == 0)
					sound = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sound);
				startActivity(intent);
				break;
			}
			
			default:
            {
				handled = false;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isNewHtml(final String html)
	{
		// True for a non-null URI that differs from the last successful live-stream fetch; null
		// never counts as new.
		return (html != null) && !html.equals(lastHtml);
	}

	@Override
	protected void onToolbarSwatchReady(int baseColor, int swatchIndex)
	{
		// A colour of -1 is ignored, keeping the previous toolbar colour.
		if (baseColor != -1)
		{
			this.toolbarColor = baseColor;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen, a pending request resumes only when the grant
		// is now present and both pending values are set; without the grant, the values are
		// cleared.
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (((pendingRequestType != -1) && (pendingRequestId2 != -1)))
						requestStoragePermission(pendingRequestType, pendingRequestId2);
				}
				else
				{
					pendingRequestType = -1;
					pendingRequestId2  = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the indeterminate loading dialog, whose cancel stops the running fetch, and the
		// info dialog, whose inflated view is kept in trackInfoView for onPrepareDialog and the
		// scroll save.
		Dialog dialog = null;
		if (id == DLG_TRACK_INFO_LOADING)
		{
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Nothing is cleared when no task is recorded.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DLG_TRACK_INFO_LOADING);
					}
				}
			});
		}
		else if (id == DLG_TRACK_INFO)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int whichButton)
					   {
						   // Both OK and cancel clear the flag, so the dialog is not reshown after
						   // recreation.
						   showingTrackInfo = false;
					   }
				   })
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				   {
					   public void onCancel(DialogInterface dialog)
					   {
						   showingTrackInfo = false;
					   }
				   })
				.create();
		}
		else dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, fills each row from the trackInfo fields and hides a row's heading,
		// divider and text when its value is empty. For the loading dialog, starts the fetch for
		// trackInfoItem.
		super.onPrepareDialog(id, dialog);
		if (id == DLG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				// Set dialog controls in case this dialog was rotated and dismissed
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or null title shows the no-title string instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						textView.setText(trackInfoTitle);
					else textView.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line    = trackInfoView.findViewById(R.id.artist_line);
				textView     = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading  = trackInfoView.findViewById(R.id.album_heading);
				line     = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading  = trackInfoView.findViewById(R.id.year_heading);
				line     = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading  = trackInfoView.findViewById(R.id.shoutcast_heading);
				line     = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading  = trackInfoView.findViewById(R.id.description_heading);
				line     = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted, so it runs after the new text has been laid
							// out and the saved offset can be reached.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DLG_TRACK_INFO_LOADING)
		{
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams fetch server stats through AudioListeners, unless the URL matches
				// the last fetch. Other items read embedded tags: assets through a file
				// descriptor, everything else by URL.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						AudioListeners.Listener callback = new TrackReadyCallback(this, item);
						AudioListeners task = new AudioListeners(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						// A repeat request for the same stream skips the network and shows the
						// title with empty stats.
						showTrackInfo(item, LookupResult.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					TrackInfoCallback callback =
						new TrackInfoLoadCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							// Assets sit under the playlist folder when one is set, so folder f
							// and URI x open f/x.
							String folder   = (playlist != null) ? playlist.folder : null;
							String filename = item.uri;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (final IOException ex)
						{
							// An asset that cannot be opened clears the fetch and posts the error
							// toast.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoErrorRunnable(this, item));
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Preparing the loading dialog without an item only posts the no-track toast.
				if (handler != null)
					handler.post(new NoTrackItemRunnable(this));
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// For the track-info helper classes Podcast27180_TrackLoadCallback, Podcast27180_ShowTrackInfo and
	// Podcast27180_ShowItemInfo.
	static void showTrackInfo(Podcast27180 podcast, AudioItem item, LookupResult result)
	{
		podcast.showTrackInfo(item, result);
	}

	static void clearTrackInfoDialog(Podcast27180 podcast)
	{
		// Drops the pending task and item without cancelling the task or removing any dialog.
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;
	}

	static void updateTrackInfoViews(Podcast27180 podcast)
	{
		// Only resets the saved scroll offset, so the next preparation of the info dialog scrolls
		// to the top.
		podcast.trackInfoScrollY = 0;
	}

	static void hideTrackInfo(Podcast27180 podcast)
	{
	}
}
