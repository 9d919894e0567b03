/*
 * Runs Podcast27182's list and episode screens, the launcher's fourth entry, through the
 * ScreenHarness scenarios against the feed at HOST. This manager's static playlist is reached
 * through setPlaylist and getPlaylist, and its status is read with getStatus given the activity as
 * its context. The final test chains the share, repeat and up checks on one list screen and one
 * episode screen.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Podcast27182's list and episode screens, the launcher's fourth entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27182Test extends ScreenHarness<Podcast27182, Podcast27182_Episode> {

    private static final String HOST = "http://127.0.0.1:8089/Podcast27182/";
    /**
     * Newest first, in the row order the tests index into.
     */
    private static final String[] TITLES =
            {"Episode 3: The last bell", "Episode 2: Between bells", "Episode 1: The first bell"};

    public Podcast27182Test() {
        // Position 3 in the launcher; the lambda clears the static playlist so no list carries
        // over between tests.
        super(Podcast27182.class, 3, Podcast27182_Episode.class, 1000,
                () -> Podcast27182_PlaylistManager.setPlaylist(null), Podcast27182_PlaylistManager::getPlaylist);
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27182> first = openList();
        assertRowTitles(first.get(), TITLES);
        // The list activity serves as the context for reading the stored status, which must be
        // SAVED after the first expand.
        assertEquals(PlaylistStatus.SAVED, Podcast27182_PlaylistManager.getStatus(first.get()));
        // The reopened list must show the same titles, read from the saved file.
        assertRowTitles(reopenWithoutTheFeed(first), TITLES);
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27182 screen = openList().get();
        refreshUnderASpinner(screen, P + "Podcast27182.PlaylistManager.action.EXPAND");
        assertRowTitles(screen, TITLES);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheButtonsDriveTheService() {
        // The second row streams episode2.wav; the expected error message names Episode 2.
        assertTheButtonsDriveTheService(streamTheSecondEpisode(HOST + "episode2.wav"), "Unable to play Episode 2: Between bells");
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        // "0:01" is the one-second duration; the description is plain text for this feed.
        Podcast27182_Episode episode = openTheSecondEpisodeWhileTheFirstStreams(TITLES[1], TITLES[0], "Mar 8, 2024",
                "One more second of quiet.", "0:01");
        assertTheEpisodeControlsDriveTheService(episode, 600);
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheCachedFile() {
        // Row 2 is Episode 1, so its cached file comes from episode1.wav.
        assertDownloadModePlaysTheCachedFile(2, HOST + "episode1.wav", 8044);
    }

    @Test
    public void shareRepeatAndUpItems() {
        Podcast27182 list = openList().get();
        // The helper returns the episode screen it opened, which the up check below needs; of the
        // three texts, only the first row's, Episode 3, has no date.
        Podcast27182_Episode episode = assertShareNamesTheEpisode(list,
                "Listening to Episode 2: Between bells (Mar 8, 2024) " + HOST + "episode2.wav",
                "Listening to Episode 3: The last bell " + HOST + "episode3.wav",
                "Listening to Episode 1: The first bell (Mar 1, 2024) " + HOST + "episode1.wav");

        // The repeat items set the mode on the service's list (this one) and store it.
        assertTheRepeatItemsSetTheMode(list);
        // The service repeats the track it completes: the first, which sharing from the list streamed.
        assertTheServiceRepeatsTheTrackItCompletes(0);

        // Up from either screen returns to the launcher's dashboard.
        assertUpReturnsToTheDashboard(list, episode);
    }
}
