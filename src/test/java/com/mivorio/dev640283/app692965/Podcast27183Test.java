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
import android.support.v7.app.AppCompatActivity;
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

import java.io.File;

/**
 * Podcast27183's episode list and episode screens, opened from the launcher, with the playback
 * service and the download cache bound as the screens bind them, the services they start run as
 * the system would, and the feed host (stubs/feeds) served on 127.0.0.1:8089.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class Podcast27183Test {

    private static final String P = "com.mivorio.dev640283.app692965.";
    private static final String HOST = "http://127.0.0.1:8089/Podcast27183/";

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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Podcast27183_PlaylistManager.setCurrentPlaylist(null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(cache, new Intent(P + "AudioCache.action.START"), new Intent());
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(audio, new Intent(P + "audio.action.START"), new Intent(P + "audio.action.PLAY"));
        pump();
    }

    @After
    public void stopFeeds() { feeds.close(); }

    /** Registers the service's binder for the intents the app binds it with. */
    private void bind(Service service, Intent... intents) {
        ComponentName name = new ComponentName(app, service.getClass());
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(name), name,
                    service.onBind(intent));
        }
    }

    /** Plays the system's part: runs the services started, then the main loop, until all is done. */
    @SuppressWarnings("unchecked")
    private void pump() {
        do {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                Service bound = name.equals(AudioService.class.getName()) ? audio
                        : name.equals(AudioCacheService.class.getName()) ? cache : null;
                if (bound == null) {
                    try {
                        Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), next)
                                .create().handleIntent().destroy();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                } else if (next.getAction() != null) { // intents without an action only bind
                    bound.onStartCommand(next, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** The launcher's fifth entry is Podcast27183. */
    private ActivityController<Podcast27183> openList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class, launch).setup().get();
        ((ListView) dashboard.findViewById(R.id.list)).performItemClick(null, 4, 4);
        ActivityController<Podcast27183> list = Robolectric.buildActivity(Podcast27183.class,
                shadowOf(dashboard).getNextStartedActivity()).setup();
        pump();
        return list;
    }

    private static View row(Podcast27183 screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View view, int id) { return ((TextView) view.findViewById(id)).getText().toString(); }

    private static String text(Activity screen, int id) { return text(screen.getWindow().getDecorView(), id); }

    private static Menu options(AppCompatActivity screen) { return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu(); }

    private void select(AppCompatActivity screen, int id) {
        options(screen).performIdentifierAction(id, 0);
        pump();
    }

    /** Long-presses the row and picks the context menu entry of that group. */
    private void contextMenu(Podcast27183 screen, int index, int group) {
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

    private static void assertEpisodeRows(Podcast27183 screen) {
        String[] titles = {"Harbour Lights", "Morning Tide", "First Light"};
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.title));
        }
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27183> first = openList();
        assertEpisodeRows(first.get());
        first.pause().stop().destroy();
        pump();

        // Without the feed host, only the saved list can fill the second start's rows.
        feeds.close();
        assertEpisodeRows(openList().get());
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinnerAndKeepsTheRowsWhenTheFeedIsDown() {
        Podcast27183 screen = openList().get();
        options(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(P + "Podcast27183.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        pump();
        assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEpisodeRows(screen);

        // ERROR_EXPANDING stops the spinner too, and the list shown stays.
        feeds.close();
        select(screen, R.id.refresh);
        assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEpisodeRows(screen);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheButtonsDriveTheService() {
        Podcast27183 screen = openList().get();
        contextMenu(screen, 1, 14);
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(DataSource.toDataSource(HOST + "episode2.wav"), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertEquals("Playing", text(row(screen, 1), R.id.status));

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
        shadowOf(audio.player.mediaPlayer).invokeErrorListener(1, 0);
        pump();
        assertEquals("Unable to play Morning Tide", text(screen, R.id.track_title));
    }

    /** Taps the row: the intent the list sends to open the episode screen. */
    private Intent tap(Podcast27183 screen, int index) {
        row(screen, index).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(app, Podcast27183_Episode.class), intent.getComponent());
        return intent;
    }

    private ActivityController<Podcast27183_Episode> openEpisode(Podcast27183 screen, int index) {
        ActivityController<Podcast27183_Episode> episode =
                Robolectric.buildActivity(Podcast27183_Episode.class, tap(screen, index)).setup();
        pump();
        return episode;
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        Podcast27183 list = openList().get();
        contextMenu(list, 0, 14);
        ActivityController<Podcast27183_Episode> controller = openEpisode(list, 1);
        Podcast27183_Episode episode = controller.get();
        assertEquals("Morning Tide", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Mar 15, 2024", text(episode, R.id.date_text));
        assertEquals("The tide comes in, <i>quietly</i>, for one second.", text(episode, R.id.description_text));
        assertEquals("0:01", text(episode, R.id.time_total));

        select(episode, R.id.goto_current_track);
        assertEquals("Harbour Lights", text(episode, R.id.title_text));
        // Being singleTop, the screen gets the next tap's intent itself.
        controller.newIntent(tap(list, 1));
        assertEquals("Morning Tide", text(episode, R.id.title_text));

        click(episode, R.id.play);
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        pump();
        assertEquals(600, audio.getPosition());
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
        Podcast27183_Episode episode = openEpisode(openList().get(), 2).get();
        String uri = HOST + "episode1.wav";

        click(episode, R.id.play);
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(8044 / 1024, progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertTrue(cache.isCached(uri));
        assertEquals(8044, new File(cache.getFilePath(uri)).length());
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingLocal());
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
    public void shareNamesTheEpisodeTheRepeatItemsSetTheModeAndUpReturnsToTheDashboard() {
        Podcast27183 list = openList().get();
        contextMenu(list, 1, 4);
        assertEquals("Listening to Morning Tide (Mar 15, 2024) " + HOST + "episode2.wav", sharedText(list));
        contextMenu(list, 0, 14);
        select(list, R.id.share);
        assertEquals("Listening to Harbour Lights " + HOST + "episode3.wav", sharedText(list));
        Podcast27183_Episode episode = openEpisode(list, 2).get();
        select(episode, R.id.share);
        assertEquals("Listening to First Light (Mar 8, 2024) " + HOST + "episode1.wav", sharedText(episode));

        Playlist playlist = Podcast27183_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, audio.getPlaylist());
        SharedPreferences preferences = app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE);
        select(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        select(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        select(list, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        // The service repeats the track it completes.
        contextMenu(list, 2, 14);
        shadowOf(audio.player.mediaPlayer).invokeCompletionListener();
        pump();
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());

        for (Activity screen : new Activity[] {list, episode}) {
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(new ComponentName(app, Dashboard000.class), up.getComponent());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }
}
