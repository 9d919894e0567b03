package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The screen tests' harness: a podcast's list screen (L) and episode screen (E), opened from the
 * launcher, with the playback service and the download cache bound as the screens bind them, the
 * services they start run as the system would, and the feed host (stubs/feeds) served on
 * 127.0.0.1:8089. Each PodcastNNNNNTest extends it; other tests use its static parts.
 */
@Config(qualifiers = "h900dp")
public abstract class ScreenHarness<L extends Activity, E extends Activity> {

    static final String P = "com.mivorio.dev640283.app692965.";
    /** The list rows' context menu groups. */
    static final int SHARE = 4, STREAM = 14;

    final Application app = RuntimeEnvironment.getApplication();
    AudioCacheService cache;
    AudioService audio;
    StaticFileServer feeds;
    private int startId;

    private final Class<L> listType;
    private final int launcherEntry;
    private final Class<E> episodeType;
    private final int mediaMillis;
    private final Runnable clearPlaylist;
    private final Supplier<Playlist> playlist;

    /**
     * @param launcherEntry the podcast's position in the launcher's list
     * @param mediaMillis how long every media source lasts
     * @param clearPlaylist clears the playlist the podcast's manager may still hold from an earlier test
     * @param playlist the playlist the podcast's manager holds
     */
    ScreenHarness(Class<L> listType, int launcherEntry, Class<E> episodeType, int mediaMillis, Runnable clearPlaylist,
            Supplier<Playlist> playlist) {
        this.listType = listType;
        this.launcherEntry = launcherEntry;
        this.episodeType = episodeType;
        this.mediaMillis = mediaMillis;
        this.clearPlaylist = clearPlaylist;
        this.playlist = playlist;
    }

    @Before
    public void startServices() throws Exception {
        feeds = StaticFileServer.feeds();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaMillis, 0));
        clearPlaylist.run();
        cache = boundCache();
        audio = bound(AudioService.class, new Intent(P + "audio.action.START"), new Intent(P + "audio.action.PLAY"));
        pump();
    }

    @After
    public void stopFeeds() {
        feeds.close();
    }

    /** Creates the service and registers its binder for the intents the app binds it with. */
    static <T extends Service> T bound(Class<T> type, Intent... intents) {
        T service = Robolectric.buildService(type).create().get();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, type);
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(name), name,
                    service.onBind(intent));
        }
        return service;
    }

    /** The download cache, bound as the screens (START) and the playback service (no action) bind it. */
    static AudioCacheService boundCache() {
        return bound(AudioCacheService.class, new Intent(P + "AudioCache.action.START"), new Intent());
    }

    /** Plays the system's part: runs the services started, then the main loop, until all is done. */
    void pump() {
        do {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                Service bound = name.equals(AudioService.class.getName()) ? audio
                        : name.equals(AudioCacheService.class.getName()) ? cache : null;
                if (bound == null) {
                    runIntentService(next);
                } else if (next.getAction() != null) { // intents without an action only bind
                    bound.onStartCommand(next, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Runs the IntentService the intent names as the system would: created, handles it, destroyed. */
    static void runIntentService(Intent intent) {
        Class<? extends IntentService> type = ReflectionHelpers.loadClass(ScreenHarness.class.getClassLoader(),
                intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
    }

    /** Registers for the broadcasts prefix + each action, with the default category, as the app does. */
    static void receive(Consumer<Intent> onReceive, String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.accept(intent);
            }
        }, filter);
    }

    /** Starts the launcher's dashboard and opens the podcast's entry. */
    ActivityController<L> openList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class, launch).setup().get();
        ((ListView) dashboard.findViewById(R.id.list)).performItemClick(null, launcherEntry, launcherEntry);
        ActivityController<L> list =
                Robolectric.buildActivity(listType, shadowOf(dashboard).getNextStartedActivity()).setup();
        pump();
        return list;
    }

    /** Taps the row: the intent the list screen sends to open the episode screen. */
    Intent tap(L screen, int index) {
        row(screen, index).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(app, episodeType), intent.getComponent());
        return intent;
    }

    ActivityController<E> openEpisode(L screen, int index) {
        ActivityController<E> episode = Robolectric.buildActivity(episodeType, tap(screen, index)).setup();
        pump();
        return episode;
    }

    static View row(Activity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The options menu, which the screens show in their toolbar. */
    static Menu options(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    void select(Activity screen, int id) {
        options(screen).performIdentifierAction(id, 0);
        pump();
    }

    /** Long-presses the row and picks the context menu entry of that group. */
    void contextMenu(Activity screen, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + group);
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Drags the screen's seek bar to progress, as the user does. */
    void seek(Activity screen, int progress) {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
        pump();
    }

    /** The text of the plain-text share the screen just started. */
    static String sharedText(Activity screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The list shows exactly these rows, with these titles, in this order. */
    static void assertRowTitles(Activity screen, String... titles) {
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.title));
        }
    }

    /** Up from each screen returns to the launcher's dashboard. */
    static void assertUpReturnsToTheDashboard(Activity... screens) {
        for (Activity screen : screens) {
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertStartedTheDashboard(screen);
        }
    }

    /** The screen just started the dashboard, clearing the screens above it. */
    static void assertStartedTheDashboard(Activity screen) {
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(screen, Dashboard000.class), up.getComponent());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // The jobs every podcast's screens do alike; each PodcastNNNNNTest calls them with its podcast's values.

    /**
     * Closes the list screen, takes the feed host down and clears the manager's list, then opens the list
     * again: only the saved list can fill its rows.
     */
    L reopenWithoutTheFeed(ActivityController<L> first) {
        first.pause().stop().destroy();
        pump();
        feeds.close();
        clearPlaylist.run();
        return openList().get();
    }

    /** Refresh starts the manager's expand action under a spinner, which stops when the list is expanded. */
    void refreshUnderASpinner(L screen, String expandAction) {
        assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        options(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(expandAction, shadowOf(app).peekNextStartedService().getAction());
        pump();
        assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
    }

    /** Opens the list and streams its second episode, at uri, from the row's context menu. */
    L streamTheSecondEpisode(String uri) {
        L screen = openList().get();
        contextMenu(screen, 1, STREAM);
        assertSame(playlist.get(), audio.getPlaylist());
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(DataSource.toDataSource(uri), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertEquals("Playing", text(row(screen, 1), R.id.status));
        return screen;
    }

    /** With the second episode streaming, the list's buttons drive the service and its row's status. */
    void assertTheButtonsDriveTheService(L screen, String errorText) {
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(row(screen, 1), R.id.status));
        click(screen, R.id.next);
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        click(screen, R.id.prev);
        assertEquals(1, audio.currentTrackIndex);
        click(screen, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(row(screen, 1), R.id.status));

        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertAPlayerErrorShows(screen, errorText);
    }

    void assertAPlayerErrorShows(L screen, String errorText) {
        shadowOf(audio.player.mediaPlayer).invokeErrorListener(1, 0);
        pump();
        assertEquals(errorText, text(screen, R.id.track_title));
    }

    /** With the first episode streaming, a tap opens the second's screen, which shows its details. */
    E openTheSecondEpisodeWhileTheFirstStreams(String second, String first, String date, String description, String totalTime) {
        L list = openList().get();
        contextMenu(list, 0, STREAM);
        ActivityController<E> controller = openEpisode(list, 1);
        E episode = controller.get();
        assertEquals(second, text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(date, text(episode, R.id.date_text));
        assertEquals(description, text(episode, R.id.description_text));
        assertEquals(totalTime, text(episode, R.id.time_total));

        select(episode, R.id.goto_current_track);
        assertEquals(first, text(episode, R.id.title_text));
        // Being singleTop, the screen gets the next tap's intent itself.
        controller.newIntent(tap(list, 1));
        assertEquals(second, text(episode, R.id.title_text));
        return episode;
    }

    /** The episode screen's buttons, seek bar and menu drive the service. */
    void assertTheEpisodeControlsDriveTheService(E episode, int seekTo) {
        playAndSeek(episode, seekTo);
        assertPauseRewindStopAndPreferences(episode);
    }

    void playAndSeek(E episode, int seekTo) {
        click(episode, R.id.play);
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        seek(episode, seekTo);
        assertEquals(seekTo, audio.getPosition());
    }

    void assertPauseRewindStopAndPreferences(E episode) {
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        select(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        select(episode, R.id.stop);
        assertTrue(audio.isStopped());
        select(episode, R.id.preferences);
        assertEquals(new ComponentName(app, PodcastPreferences.class), shadowOf(episode).getNextStartedActivity().getComponent());
    }

    /** In download mode, play on the row's episode screen downloads its file (uri, bytes long), then plays the cached copy. */
    void assertDownloadModePlaysTheCachedFile(int index, String uri, int bytes) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        E episode = openEpisode(openList().get(), index).get();

        click(episode, R.id.play);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(bytes / 1024, progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertTrue(cache.isCached(uri));
        assertEquals(bytes, new File(cache.getFilePath(uri)).length());
        assertEquals(index, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingLocal());
        assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    /**
     * Share sends a text naming the episode: from the second row's context menu, from the list's menu
     * (the first episode, which this streams) and from the third episode's screen, which it returns.
     */
    E assertShareNamesTheEpisode(L list, String fromTheRow, String fromTheList, String fromTheEpisode) {
        contextMenu(list, 1, SHARE);
        assertEquals(fromTheRow, sharedText(list));

        contextMenu(list, 0, STREAM);
        select(list, R.id.share);
        assertEquals(fromTheList, sharedText(list));

        E episode = openEpisode(list, 2).get();
        select(episode, R.id.share);
        assertEquals(fromTheEpisode, sharedText(episode));
        return episode;
    }

    /**
     * The repeat items set the mode on the manager's list, which the service plays, and store it; the
     * repeat indicator steps it on, and a refreshed list keeps it.
     */
    void assertTheRepeatItemsSetTheMode(L list) {
        Playlist playlist = this.playlist.get();
        assertSame(playlist, audio.getPlaylist());
        SharedPreferences preferences = app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE);

        select(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        select(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        select(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));

        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);

        select(list, R.id.refresh);
        assertNotSame(playlist, this.playlist.get());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.playlist.get().repeatMode);
    }

    /** In ONE_TRACK mode, the service repeats the track (index) it completes. */
    void assertTheServiceRepeatsTheTrackItCompletes(int index) {
        shadowOf(audio.player.mediaPlayer).invokeCompletionListener();
        pump();
        assertEquals(index, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
    }
}
