package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Podcast27185's list and episode screens, the launcher's seventh entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27185Test extends ScreenHarness<Podcast27185, Podcast27185_Episode> {

    private static final String HOST = "http://127.0.0.1:8089/Podcast27185/";
    private static final int SHARE = 4, STREAM = 14, PAUSE = 16, STOP = 17;
    private static final String[] TITLES =
            {"Episode 3: Three quiet seconds", "Episode 2: Two quiet seconds", "Episode 1: One quiet second"};

    public Podcast27185Test() {
        super(Podcast27185.class, 6, Podcast27185_Episode.class, 3000,
                () -> Podcast27185_PlaylistManager.setPlaylist(null));
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27185> first = openList();
        assertRowTitles(first.get(), TITLES);
        first.pause().stop().destroy();
        pump();
        // Without the feed host, only the saved list can fill the second start's rows.
        feeds.close();
        assertRowTitles(openList().get(), TITLES);
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27185 screen = openList().get();
        options(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(P + "Podcast27185.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        pump();
        assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertRowTitles(screen, TITLES);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheControlsDriveTheService() {
        Podcast27185 screen = openList().get();
        contextMenu(screen, 1, STREAM);
        assertSame(Podcast27185_PlaylistManager.getPlaylist(), audio.getPlaylist());
        assertTrue(audio.currentTrackIndex == 1 && audio.isPlaying() && audio.isStreaming());
        assertEquals(DataSource.toDataSource(HOST + "episode2.wav"), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertEquals("Playing", text(row(screen, 1), R.id.status));
        contextMenu(screen, 1, PAUSE);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(row(screen, 1), R.id.status));
        click(screen, R.id.next);
        assertTrue(audio.currentTrackIndex == 2 && audio.isPlaying());
        click(screen, R.id.prev);
        assertEquals(1, audio.currentTrackIndex);
        contextMenu(screen, 1, STOP);
        assertTrue(audio.isStopped());
        assertEquals("", text(row(screen, 1), R.id.status));
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        click(screen, R.id.play);
        shadowOf(audio.player.mediaPlayer).invokeErrorListener(1, 0);
        pump();
        assertEquals("Unable to play Episode 2: Two quiet seconds", text(screen, R.id.track_title));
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
        seek(episode, 1500);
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
        assertUpReturnsToTheDashboard(list, episode);
    }
}
