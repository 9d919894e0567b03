package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Podcast27184's episode list and episode screens, the launcher's sixth entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27184Test extends ScreenHarness<Podcast27184, Podcast27184_Episode> {

    private static final String HOST = "http://127.0.0.1:8089/Podcast27184/";
    private static final String[] TITLES = {"Quiet hour 3", "Quiet hour 2", "Quiet hour 1"};

    public Podcast27184Test() {
        super(Podcast27184.class, 5, Podcast27184_Episode.class, 1000,
                () -> Podcast27184_PlaylistManager.setPlaylist(null));
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27184> first = openList();
        assertRowTitles(first.get(), TITLES);
        first.pause().stop().destroy();
        pump();

        // Without the feed host, only the saved list can fill the second start's rows.
        feeds.close();
        assertRowTitles(openList().get(), TITLES);
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27184 screen = openList().get();
        Menu menu = options(screen);
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(P + "Podcast27184.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        pump();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertRowTitles(screen, TITLES);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheButtonsDriveTheService() {
        Podcast27184 screen = openList().get();
        contextMenu(screen, 1, 14);
        assertSame(Podcast27184_PlaylistManager.getPlaylist(), audio.getPlaylist());
        assertEquals(1, audio.currentTrackIndex);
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
        assertEquals("Unable to play Quiet hour 2", text(screen, R.id.track_title));
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        Podcast27184 list = openList().get();
        contextMenu(list, 0, 14);
        ActivityController<Podcast27184_Episode> controller = openEpisode(list, 1);
        Podcast27184_Episode episode = controller.get();
        assertEquals("Quiet hour 2", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Mar 8, 2024", text(episode, R.id.date_text));
        assertEquals("The second quiet second.", text(episode, R.id.description_text));
        assertEquals("0:01", text(episode, R.id.time_total));

        select(episode, R.id.goto_current_track);
        assertEquals("Quiet hour 3", text(episode, R.id.title_text));
        // Being singleTop, the screen gets the next tap's intent itself.
        controller.newIntent(tap(list, 1));
        assertEquals("Quiet hour 2", text(episode, R.id.title_text));

        click(episode, R.id.play);
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        seek(episode, 600);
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
        Podcast27184_Episode episode = openEpisode(openList().get(), 2).get();
        String uri = HOST + "episode1.wav";

        click(episode, R.id.play);
        assertTrue(cache.isCached(uri));
        assertEquals(8044, new File(cache.getFilePath(uri)).length());
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(audio.isPlayingLocal());
        assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void shareNamesTheEpisodeAndUpReturnsToTheLauncher() {
        Podcast27184 list = openList().get();
        contextMenu(list, 1, 4);
        assertEquals("Listening to Quiet hour 2 (Mar 8, 2024) " + HOST + "episode2.wav", sharedText(list));

        contextMenu(list, 0, 14);
        select(list, R.id.share);
        assertEquals("Listening to Quiet hour 3 " + HOST + "episode3.wav", sharedText(list));

        Podcast27184_Episode episode = openEpisode(list, 2).get();
        select(episode, R.id.share);
        assertEquals("Listening to Quiet hour 1 (Mar 1, 2024) " + HOST + "episode1.wav", sharedText(episode));
        // With an artist, the date follows it once.
        Podcast27184_PlaylistManager.getPlaylist().getItem(2).artist = "Host";
        select(episode, R.id.share);
        assertEquals("Listening to Quiet hour 1 (Host, Mar 1, 2024) " + HOST + "episode1.wav", sharedText(episode));

        // Up from either screen returns to the launcher.
        assertUpReturnsToTheDashboard(list, episode);
    }

    @Test
    public void theRepeatItemsSetTheModeOnTheServiceAndTheList() {
        Podcast27184 list = openList().get();
        Playlist playlist = Podcast27184_PlaylistManager.getPlaylist();

        select(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        select(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        select(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("ONE_TRACK", app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        // The service repeats the track it completes.
        contextMenu(list, 2, 14);
        shadowOf(audio.player.mediaPlayer).invokeCompletionListener();
        pump();
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
    }
}
