/*
 * Runs the launcher's sixth podcast through the shared ScreenHarness jobs, giving each job this
 * podcast's titles, episode URIs, share texts and sizes. Each test reaches the list through the
 * dashboard, which expands the locally served feed into three rows. Before each test, the harness
 * runs the constructor's Runnable to empty the manager's playlist. The Supplier gives the
 * manager's current playlist, which the harness compares with the one the audio service plays.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Podcast27184's episode list and episode screens, the launcher's sixth entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27184Test extends ScreenHarness<Podcast27184, Podcast27184_Episode> {

    /**
     * Episode URIs are this base plus episodeN.wav; the share texts end with the same URI.
     */
    private static final String HOST = "http://127.0.0.1:8089/Podcast27184/";
    /**
     * Row titles in list order; index 1, the second episode, is the one most jobs stream or open.
     */
    private static final String[] TITLES = {"Quiet hour 3", "Quiet hour 2", "Quiet hour 1"};

    public Podcast27184Test() {
        // Entry 5 is the zero-based position clicked in the dashboard's ListView. Every media
        // source reports 1000 ms, which the episode screen shows as 0:01.
        super(Podcast27184.class, 5, Podcast27184_Episode.class, 1000,
                () -> Podcast27184_PlaylistManager.setPlaylist(null), Podcast27184_PlaylistManager::getPlaylist);
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27184> first = openList();
        assertRowTitles(first.get(), TITLES);
        // The second open has neither the feed server nor a held playlist, so the same three
        // titles can only come from the saved list.
        assertRowTitles(reopenWithoutTheFeed(first), TITLES);
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27184 screen = openList().get();
        refreshUnderASpinner(screen, P + "Podcast27184.PlaylistManager.action.EXPAND");
        assertRowTitles(screen, TITLES);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheButtonsDriveTheService() {
        assertTheButtonsDriveTheService(streamTheSecondEpisode(HOST + "episode2.wav"), "Unable to play Quiet hour 2");
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        Podcast27184_Episode episode = openTheSecondEpisodeWhileTheFirstStreams(TITLES[1], TITLES[0], "Mar 8, 2024",
                "The second quiet second.", "0:01");
        // 600 ms falls inside the 1000 ms source, so the seek lands exactly and the service
        // reports 600.
        assertTheEpisodeControlsDriveTheService(episode, 600);
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheCachedFile() {
        // Row 2 is the third row, Quiet hour 1, whose file is episode1.wav; the progress bar's
        // maximum is 8044 / 1024 = 7 by integer division.
        assertDownloadModePlaysTheCachedFile(2, HOST + "episode1.wav", 8044);
    }

    @Test
    public void shareNamesTheEpisodeAndUpReturnsToTheLauncher() {
        Podcast27184 list = openList().get();
        Podcast27184_Episode episode = assertShareNamesTheEpisode(list,
                "Listening to Quiet hour 2 (Mar 8, 2024) " + HOST + "episode2.wav",
                "Listening to Quiet hour 3 " + HOST + "episode3.wav",
                "Listening to Quiet hour 1 (Mar 1, 2024) " + HOST + "episode1.wav");
        // With an artist, the date follows it once.
        Podcast27184_PlaylistManager.getPlaylist().getItem(2).artist = "Host";
        select(episode, R.id.share);
        // sharedText takes the next started activity, which works because
        // assertShareNamesTheEpisode has already consumed this screen's first share.
        assertEquals("Listening to Quiet hour 1 (Host, Mar 1, 2024) " + HOST + "episode1.wav", sharedText(episode));

        // Up from either screen returns to the launcher.
        assertUpReturnsToTheDashboard(list, episode);
    }

    @Test
    public void theRepeatItemsSetTheModeOnTheServiceAndTheList() {
        Podcast27184 list = openList().get();
        assertTheRepeatItemsSetTheMode(list);
        // The service repeats the track it completes.
        contextMenu(list, 2, STREAM);
        // The repeat job leaves the mode at ONE_TRACK, so completing track 2 keeps index 2
        // playing.
        assertTheServiceRepeatsTheTrackItCompletes(2);
    }
}
