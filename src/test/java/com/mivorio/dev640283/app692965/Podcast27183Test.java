/*
 * Runs Podcast27183's list and episode screens, the launcher's fifth entry, through the
 * ScreenHarness scenarios against the feed at HOST. Beyond the common checks, the refresh test
 * closes the feed server and refreshes again, to show that a failed expand stops the spinner and
 * leaves the rows that are already shown. The episode titles here are plain names with no
 * numbering.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Podcast27183's episode list and episode screens, the launcher's fifth entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27183Test extends ScreenHarness<Podcast27183, Podcast27183_Episode> {

    private static final String HOST = "http://127.0.0.1:8089/Podcast27183/";
    private static final String[] TITLES = {"Harbour Lights", "Morning Tide", "First Light"};

    public Podcast27183Test() {
        // Position 4 in the launcher; the reset clears the manager's static playlist before each
        // test.
        super(Podcast27183.class, 4, Podcast27183_Episode.class, 1000,
                () -> Podcast27183_PlaylistManager.setCurrentPlaylist(null), Podcast27183_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27183> first = openList();
        assertRowTitles(first.get(), TITLES);
        // Reopening without the feed shows the same titles, which come from the saved list.
        assertRowTitles(reopenWithoutTheFeed(first), TITLES);
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinnerAndKeepsTheRowsWhenTheFeedIsDown() {
        Podcast27183 screen = openList().get();
        // The first refresh runs while the feed server is still up, so it succeeds.
        refreshUnderASpinner(screen, P + "Podcast27183.PlaylistManager.action.EXPAND");
        assertRowTitles(screen, TITLES);

        // ERROR_EXPANDING stops the spinner too, and the list shown stays.
        feeds.close();
        // With the server closed, this refresh cannot reach the feed.
        select(screen, R.id.refresh);
        // The collapsed action view shows that the spinner stopped on the error broadcast.
        assertFalse(options(screen).findItem(R.id.refresh).isActionViewExpanded());
        // The rows are unchanged, so a failed expand does not clear the playlist already shown.
        assertRowTitles(screen, TITLES);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheButtonsDriveTheService() {
        // The second row streams episode2.wav; the expected error message names Morning Tide.
        assertTheButtonsDriveTheService(streamTheSecondEpisode(HOST + "episode2.wav"), "Unable to play Morning Tide");
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        // The description keeps its italic tags; the date is Morning Tide's, and "0:01" is its
        // one-second length.
        Podcast27183_Episode episode = openTheSecondEpisodeWhileTheFirstStreams(TITLES[1], TITLES[0], "Mar 15, 2024",
                "The tide comes in, <i>quietly</i>, for one second.", "0:01");
        assertTheEpisodeControlsDriveTheService(episode, 600);
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheCachedFile() {
        // Row 2 is First Light, served as episode1.wav.
        assertDownloadModePlaysTheCachedFile(2, HOST + "episode1.wav", 8044);
    }

    @Test
    public void shareNamesTheEpisodeTheRepeatItemsSetTheModeAndUpReturnsToTheDashboard() {
        Podcast27183 list = openList().get();
        // The helper returns the episode screen used by the up check; only the first row, Harbour
        // Lights, is shared without a date.
        Podcast27183_Episode episode = assertShareNamesTheEpisode(list,
                "Listening to Morning Tide (Mar 15, 2024) " + HOST + "episode2.wav",
                "Listening to Harbour Lights " + HOST + "episode3.wav",
                "Listening to First Light (Mar 8, 2024) " + HOST + "episode1.wav");

        assertTheRepeatItemsSetTheMode(list);
        // The service repeats the track it completes.
        contextMenu(list, 2, STREAM);
        // Row 2 was streamed just before, so it is the track the service is expected to repeat.
        assertTheServiceRepeatsTheTrackItCompletes(2);

        // Uses the list and the episode screen opened by the share check above.
        assertUpReturnsToTheDashboard(list, episode);
    }
}
