package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

/** Podcast27180's episode list and episode screens, the launcher's second entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27180Test extends ScreenHarness<Podcast27180, Podcast27180_Episode> {

    private static final String HOST = "http://127.0.0.1:8089/Podcast27180/";

    public Podcast27180Test() {
        super(Podcast27180.class, 1, Podcast27180_Episode.class, 1000,
                () -> Podcast27180_PlaylistManager.setCurrentPlaylist(null));
    }

    private static void assertEpisodeRows(Podcast27180 screen) {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Quiet hour 3", text(row(screen, 0), R.id.title));
        assertEquals("Quiet hour 2", text(row(screen, 1), R.id.title));
        assertEquals("The first quiet second.", text(row(screen, 2), R.id.description));
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27180> first = openList();
        assertEquals("Podcast 27180", first.get().getSupportActionBar().getTitle());
        assertEpisodeRows(first.get());
        first.pause().stop().destroy();
        pump();

        // Without the feed host, only the saved list can fill the second start's rows.
        feeds.close();
        assertEpisodeRows(openList().get());
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27180 screen = openList().get();
        MenuItem refresh = options(screen).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        options(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(P + "Podcast27180.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEpisodeRows(screen);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheButtonsDriveTheService() {
        Podcast27180 screen = openList().get();
        contextMenu(screen, 1, 14);
        assertSame(Podcast27180_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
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
        assertEquals("Unable to play Quiet hour 2", text(screen, R.id.track_title));
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        Podcast27180 list = openList().get();
        contextMenu(list, 0, 14);
        ActivityController<Podcast27180_Episode> controller = openEpisode(list, 1);
        Podcast27180_Episode episode = controller.get();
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
        Podcast27180_Episode episode = openEpisode(openList().get(), 2).get();
        String uri = HOST + "episode1.wav";

        click(episode, R.id.play);
        assertTrue(cache.isCached(uri));
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingLocal());
        assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void shareRepeatAndUp() {
        Podcast27180 list = openList().get();
        contextMenu(list, 1, 4);
        assertEquals("Listening to Quiet hour 2 (Mar 8, 2024) " + HOST + "episode2.wav", sharedText(list));
        Podcast27180_Episode episode = openEpisode(list, 2).get();
        select(episode, R.id.share);
        assertEquals("Listening to Quiet hour 1 (Mar 1, 2024) " + HOST + "episode1.wav", sharedText(episode));

        Playlist playlist = Podcast27180_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, audio.getPlaylist());
        select(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        select(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        select(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        assertUpReturnsToTheDashboard(list, episode);
    }
}
