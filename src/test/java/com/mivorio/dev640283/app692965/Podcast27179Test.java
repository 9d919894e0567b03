/*
 * Runs Podcast27179's list and episode activities through the shared ScreenHarness scenarios. The
 * constructor gives the harness the two screen classes, the launcher position, a reset for the
 * manager's static playlist and a getter for it. Each test opens the list and checks what the feed
 * at HOST produces: row titles, refresh, streaming, episode controls, download mode, share, repeat
 * and up navigation.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Podcast27179's episode list and episode screens, the launcher's first entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27179Test extends ScreenHarness<Podcast27179, Podcast27179_Episode> {

    private static final String HOST = "http://127.0.0.1:8089/Podcast27179/";
    /**
     * Newest first, which is the row order 0 to 2 the tests index into.
     */
    private static final String[] TITLES =
            {"Episode 3: Silence again", "Episode 2: More silence", "Episode 1: Silence"};

    public Podcast27179Test() {
        // The reset lambda clears the manager's static playlist so each test starts with none, and
        // the method reference lets the harness read the current one.
        super(Podcast27179.class, 0, Podcast27179_Episode.class, 1000,
                () -> Podcast27179_PlaylistManager.setCurrentPlaylist(null), Podcast27179_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27179> first = openList();
        assertRowTitles(first.get(), TITLES);
        // Once the list has loaded, the refresh item's action view is collapsed.
        assertFalse(options(first.get()).findItem(R.id.refresh).isActionViewExpanded());
        // Reopening without the feed still shows the same titles, so they come from the saved
        // list.
        assertRowTitles(reopenWithoutTheFeed(first), TITLES);
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27179 screen = openList().get();
        refreshUnderASpinner(screen, P + "Podcast27179.PlaylistManager.action.EXPAND");
        assertRowTitles(screen, TITLES);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheButtonsDriveTheService() {
        // The expected message is the one shown when playback of the second episode fails.
        assertTheButtonsDriveTheService(streamTheSecondEpisode(HOST + "episode2.wav"), "Unable to play Episode 2: More silence");
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        // The arguments are the episode's title, the title of the episode already streaming, the
        // formatted date, the description with its HTML tags, and "0:01" for a one-second
        // duration.
        Podcast27179_Episode episode = openTheSecondEpisodeWhileTheFirstStreams(TITLES[1], TITLES[0], "Jan 8, 2024",
                "A second of <b>silence</b>, once more.", "0:01");
        assertTheEpisodeControlsDriveTheService(episode, 600);
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheCachedFile() {
        // Row 2 is Episode 1, so the download must come from episode1.wav.
        assertDownloadModePlaysTheCachedFile(2, HOST + "episode1.wav", 8044);
    }

    @Test
    public void shareSendsATextNamingTheEpisode() {
        // The expected texts differ for each row: the middle and last episodes include their date,
        // but the first row, Episode 3, has no date.
        assertShareNamesTheEpisode(openList().get(),
                "Listening to Episode 2: More silence (Jan 8, 2024) " + HOST + "episode2.wav",
                "Listening to Episode 3: Silence again " + HOST + "episode3.wav",
                "Listening to Episode 1: Silence (Jan 1, 2024) " + HOST + "episode1.wav");
    }

    @Test
    public void theRepeatItemsSetTheModeOnTheServiceAndTheList() {
        Podcast27179 list = openList().get();
        assertTheRepeatItemsSetTheMode(list);
        // Streams row 2 first, so the repeat check covers the track the service is playing.
        contextMenu(list, 2, STREAM);
        assertTheServiceRepeatsTheTrackItCompletes(2);
    }

    @Test
    public void upFromEitherScreenReturnsToTheDashboard() {
        Podcast27179 list = openList().get();
        Podcast27179_Episode episode = openEpisode(list, 0).get();
        assertUpReturnsToTheDashboard(list, episode);
    }
}
