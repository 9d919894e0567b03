package com.mivorio.dev640283.app692965;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Podcast27185's list and episode screens, opened from the launcher, with the services bound and
 * run as the system would, and the feed host (stubs/feeds) served on 127.0.0.1:8089.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Podcast27185Test {

    private static final String P = "com.mivorio.dev640283.app692965.";
    private static final String HOST = "http://127.0.0.1:8089/Podcast27185/";
    private static final int SHARE = 4, STREAM = 14, PAUSE = 16, STOP = 17;
    private static final String[] TITLES =
            {"Episode 3: Three quiet seconds", "Episode 2: Two quiet seconds", "Episode 1: One quiet second"};

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;
    private AudioService audio;
    private StaticFileServer feeds;
    private int startId;

    @Before
    public void startServices() throws Exception {
        feeds = StaticFileServer.feeds();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Podcast27185_PlaylistManager.setPlaylist(null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(cache, new Intent(P + "AudioCache.action.START"), new Intent());
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(audio, new Intent(P + "audio.action.START"), new Intent(P + "audio.action.PLAY"));
        pump();
    }

    @After
    public void stopFeeds() {
        feeds.close();
    }

    /** Registers the service's binder for the intents the app binds it with. */
    private void bind(Service service, Intent... intents) {
        ComponentName name = new ComponentName(app, service.getClass());
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(name), name,
                    service.onBind(intent));
        }
    }

    /** Plays the system's part: runs the services started, then the main loop, until all is done. */
    private void pump() {
        do {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                Service bound = name.equals(AudioService.class.getName()) ? audio
                        : name.equals(AudioCacheService.class.getName()) ? cache : null;
                if (bound == null) {
                    Robolectric.buildIntentService(ReflectionHelpers.loadClass(getClass().getClassLoader(), name)
                            .asSubclass(IntentService.class), next).create().handleIntent().destroy();
                } else if (next.getAction() != null) { // intents without an action only bind
                    bound.onStartCommand(next, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** The launcher's seventh podcast. */
    private ActivityController<Podcast27185> openList() {
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ((ListView) dashboard.findViewById(R.id.list)).performItemClick(null, 6, 6);
        ActivityController<Podcast27185> list = Robolectric.buildActivity(Podcast27185.class,
                shadowOf(dashboard).getNextStartedActivity()).setup();
        pump();
        return list;
    }

    private static View row(Podcast27185 screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String rowText(Podcast27185 screen, int index, int id) {
        return ((TextView) row(screen, index).findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Menu options(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(Activity screen, int id) {
        options(screen).performIdentifierAction(id, 0);
        pump();
    }

    /** Long-presses the row and picks the context menu entry of that group. */
    private void contextMenu(Podcast27185 screen, int index, int group) {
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

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private static void assertEpisodeRows(Podcast27185 screen) {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(TITLES[i], rowText(screen, i, R.id.title));
        }
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27185> first = openList();
        assertEpisodeRows(first.get());
        first.pause().stop().destroy();
        pump();
        // Without the feed host, only the saved list can fill the second start's rows.
        feeds.close();
        assertEpisodeRows(openList().get());
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27185 screen = openList().get();
        options(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(P + "Podcast27185.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        pump();
        assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEpisodeRows(screen);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheControlsDriveTheService() {
        Podcast27185 screen = openList().get();
        contextMenu(screen, 1, STREAM);
        assertSame(Podcast27185_PlaylistManager.getPlaylist(), audio.getPlaylist());
        assertTrue(audio.currentTrackIndex == 1 && audio.isPlaying() && audio.isStreaming());
        assertEquals(DataSource.toDataSource(HOST + "episode2.wav"), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertEquals("Playing", rowText(screen, 1, R.id.status));
        contextMenu(screen, 1, PAUSE);
        assertTrue(audio.isPaused());
        assertEquals("Paused", rowText(screen, 1, R.id.status));
        click(screen, R.id.next);
        assertTrue(audio.currentTrackIndex == 2 && audio.isPlaying());
        click(screen, R.id.prev);
        assertEquals(1, audio.currentTrackIndex);
        contextMenu(screen, 1, STOP);
        assertTrue(audio.isStopped());
        assertEquals("", rowText(screen, 1, R.id.status));
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        click(screen, R.id.play);
        shadowOf(audio.player.mediaPlayer).invokeErrorListener(1, 0);
        pump();
        assertEquals("Unable to play Episode 2: Two quiet seconds", text(screen, R.id.track_title));
    }

    /** Taps the row: the intent the list screen sends, through the ad launcher, to open the episode. */
    private Intent tap(Podcast27185 screen, int index) {
        row(screen, index).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(app, Podcast27185_Episode.class), intent.getComponent());
        return intent;
    }

    private ActivityController<Podcast27185_Episode> openEpisode(Podcast27185 screen, int index) {
        ActivityController<Podcast27185_Episode> episode =
                Robolectric.buildActivity(Podcast27185_Episode.class, tap(screen, index)).setup();
        pump();
        return episode;
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        Podcast27185 list = openList().get();
        contextMenu(list, 0, STREAM);
        ActivityController<Podcast27185_Episode> controller = openEpisode(list, 1);
        Podcast27185_Episode episode = controller.get();
        assertEquals(TITLES[1], text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Mar 1, 2024", text(episode, R.id.date_text));
        assertEquals("Two seconds of silence.", text(episode, R.id.description_text));
        assertEquals("0:02", text(episode, R.id.time_total));
        select(episode, R.id.goto_current_track);
        assertEquals(TITLES[0], text(episode, R.id.title_text));
        // Being singleTop, the screen gets the next tap's intent itself.
        controller.newIntent(tap(list, 1));
        assertEquals(TITLES[1], text(episode, R.id.title_text));
        click(episode, R.id.play);
        assertTrue(audio.currentTrackIndex == 1 && audio.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        pump();
        assertEquals(1500, audio.getPosition());
        assertEquals(1500, cache.getProgress(HOST + "episode2.wav"));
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

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheCachedFile() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast27185 list = openList().get();
        Podcast27185_Episode episode = openEpisode(list, 1).get();
        String uri = HOST + "episode2.wav";
        click(episode, R.id.play);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(16044 / 1024, progress.getMax());
        assertTrue(cache.isCached(uri));
        assertEquals(16044, new File(cache.getFilePath(uri)).length());
        assertTrue(audio.currentTrackIndex == 1 && audio.isPlaying() && audio.isPlayingLocal());
        assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    private static String sharedText(Activity screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsATextNamingTheEpisode() {
        Podcast27185 list = openList().get();
        contextMenu(list, 1, SHARE);
        assertEquals("Listening to Episode 2: Two quiet seconds (Mar 1, 2024) " + HOST + "episode2.wav", sharedText(list));
        contextMenu(list, 0, STREAM);
        select(list, R.id.share);
        assertEquals("Listening to Episode 3: Three quiet seconds " + HOST + "episode3.wav", sharedText(list));
        Podcast27185_Episode episode = openEpisode(list, 2).get();
        select(episode, R.id.share);
        assertEquals("Listening to Episode 1: One quiet second (Feb 15, 2024) " + HOST + "episode1.wav", sharedText(episode));
    }

    @Test
    public void theRepeatItemsSetTheModeOnTheServiceAndTheList() {
        Podcast27185 list = openList().get();
        Playlist playlist = Podcast27185_PlaylistManager.getPlaylist();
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
        // The service repeats the track it completes.
        contextMenu(list, 2, STREAM);
        shadowOf(audio.player.mediaPlayer).invokeCompletionListener();
        pump();
        assertTrue(audio.currentTrackIndex == 2 && audio.isPlaying());
    }

    @Test
    public void upFromEitherScreenReturnsToTheDashboard() {
        Podcast27185 list = openList().get();
        Podcast27185_Episode episode = openEpisode(list, 0).get();
        for (Activity screen : new Activity[] {list, episode}) {
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(new ComponentName(app, Dashboard000.class), up.getComponent());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }
}
