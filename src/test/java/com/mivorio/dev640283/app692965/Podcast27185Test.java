/*
 * Runs the launcher's seventh podcast through the ScreenHarness jobs. Its sources last 3000 ms and
 * its episode titles carry numbers. Unlike the sixth podcast's test, its stream test drives pause
 * and stop from the row's own context menu as well as from the list's buttons. Its episode test
 * also checks that a seek is recorded as progress in the download cache.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Podcast27185's list and episode screens, the launcher's seventh entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27185Test extends ScreenHarness<Podcast27185, Podcast27185_Episode> {

    /**
     * Each episode's URI is this base plus episodeN.wav; the same string keys the cache's progress
     * and is the data source the player must use.
     */
    private static final String HOST = "http://127.0.0.1:8089/Podcast27185/";
    /**
     * Context menu group ids for the row's pause and stop items, alongside the harness's SHARE and
     * STREAM. contextMenu throws an AssertionError if the row has no item in a group.
     */
    private static final int PAUSE = 16, STOP = 17;
    private static final String[] TITLES =
            {"Episode 3: Three quiet seconds", "Episode 2: Two quiet seconds", "Episode 1: One quiet second"};

    public Podcast27185Test() {
        // Entry 6 is the zero-based dashboard position. A 3000 ms length is long enough for the
        // 1500 ms seek below, and the episode screen shows it as 0:02.
        super(Podcast27185.class, 6, Podcast27185_Episode.class, 3000,
                () -> Podcast27185_PlaylistManager.setPlaylist(null), Podcast27185_PlaylistManager::getPlaylist);
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27185> first = openList();
        assertRowTitles(first.get(), TITLES);
        assertRowTitles(reopenWithoutTheFeed(first), TITLES);
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27185 screen = openList().get();
        refreshUnderASpinner(screen, P + "Podcast27185.PlaylistManager.action.EXPAND");
        assertRowTitles(screen, TITLES);
    }

    /** Here the row's context menu pauses and stops too, and the list's pause button is tried as well. */
    @Test
    public void streamPlaysTheEpisodeAndTheControlsDriveTheService() {
        Podcast27185 screen = streamTheSecondEpisode(HOST + "episode2.wav");
        // Row 1 is the episode streamTheSecondEpisode just started, so its status changes from
        // Playing to Paused.
        contextMenu(screen, 1, PAUSE);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(row(screen, 1), R.id.status));
        click(screen, R.id.next);
        // Next moves from track 1 to track 2 and resumes play even though the track was paused.
        assertTrue(audio.currentTrackIndex == 2 && audio.isPlaying());
        click(screen, R.id.prev);
        assertEquals(1, audio.currentTrackIndex);
        contextMenu(screen, 1, STOP);
        assertTrue(audio.isStopped());
        // After a stop, the row's status is the empty string rather than a word.
        assertEquals("", text(row(screen, 1), R.id.status));
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        click(screen, R.id.play);
        // The harness fires the player's error listener with what=1, and the list's track title
        // must then show this message.
        assertAPlayerErrorShows(screen, "Unable to play Episode 2: Two quiet seconds");
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        Podcast27185_Episode episode = openTheSecondEpisodeWhileTheFirstStreams(TITLES[1], TITLES[0], "Mar 1, 2024",
                "Two seconds of silence.", "0:02");
        playAndSeek(episode, 1500);
        // The seek position is stored in the cache under the episode's URI, not only held by the
        // player.
        assertEquals(1500, cache.getProgress(HOST + "episode2.wav"));
        assertPauseRewindStopAndPreferences(episode);
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheCachedFile() {
        // Row 1 is episode2.wav; 16044 bytes gives a progress maximum of 16044 / 1024 = 15.
        assertDownloadModePlaysTheCachedFile(1, HOST + "episode2.wav", 16044);
    }

    @Test
    public void shareSendsATextNamingTheEpisode() {
        assertShareNamesTheEpisode(openList().get(),
                "Listening to Episode 2: Two quiet seconds (Mar 1, 2024) " + HOST + "episode2.wav",
                "Listening to Episode 3: Three quiet seconds " + HOST + "episode3.wav",
                "Listening to Episode 1: One quiet second (Feb 15, 2024) " + HOST + "episode1.wav");
    }

    @Test
    public void theRepeatItemsSetTheModeOnTheServiceAndTheList() {
        Podcast27185 list = openList().get();
        assertTheRepeatItemsSetTheMode(list);
        // The service repeats the track it completes.
        contextMenu(list, 2, STREAM);
        // ONE_TRACK was the last mode set, so completing track 2 restarts track 2.
        assertTheServiceRepeatsTheTrackItCompletes(2);
    }

    @Test
    public void upFromEitherScreenReturnsToTheDashboard() {
        Podcast27185 list = openList().get();
        Podcast27185_Episode episode = openEpisode(list, 0).get();
        assertUpReturnsToTheDashboard(list, episode);
    }
}
