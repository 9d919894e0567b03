/*
 * Runs Podcast27181's list and episode screens, the launcher's third entry, through the
 * ScreenHarness scenarios against the feed at HOST. This manager's methods are setPlaylist,
 * getCurrent and readStatus rather than the setCurrentPlaylist and getCurrentPlaylist pair, so the
 * constructor's reset and getter are wired to those. The last test checks that streaming keeps the
 * manager's own playlist object and that later shares follow what is playing.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Podcast27181's episode list and episode screens, the launcher's third entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27181Test extends ScreenHarness<Podcast27181, Podcast27181_Episode> {

    private static final String HOST = "http://127.0.0.1:8089/Podcast27181/";
    /**
     * Newest first; the episode files are part1 to part3.wav rather than episodeN.wav.
     */
    private static final String[] TITLES = {"Part three: The quiet end", "Part two: Still quiet", "Part one: Quiet"};

    public Podcast27181Test() {
        // Position 2 in the launcher; the reset clears the manager's static playlist so each test
        // starts with none.
        super(Podcast27181.class, 2, Podcast27181_Episode.class, 1000,
                () -> Podcast27181_PlaylistManager.setPlaylist(null), Podcast27181_PlaylistManager::getCurrent);
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27181> first = openList();
        // getTitle returns a CharSequence, and toString lets equals compare it with the String.
        assertEquals("Podcast 27181", first.get().getSupportActionBar().getTitle().toString());
        assertRowTitles(first.get(), TITLES);
        assertFalse(options(first.get()).findItem(R.id.refresh).isActionViewExpanded());
        // After the first open, the stored status reads SAVED, so the expanded list was written.
        assertEquals(PlaylistStatus.SAVED, Podcast27181_PlaylistManager.readStatus(app));
        // The reopened screen shows the saved list, with the same titles.
        assertRowTitles(reopenWithoutTheFeed(first), TITLES);
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27181 screen = openList().get();
        refreshUnderASpinner(screen, P + "Podcast27181.PlaylistManager.action.EXPAND");
        assertRowTitles(screen, TITLES);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheButtonsDriveTheService() {
        // The second row plays part2.wav, and the expected error text names Part two.
        assertTheButtonsDriveTheService(streamTheSecondEpisode(HOST + "part2.wav"), "Unable to play Part two: Still quiet");
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        // The second episode's date and HTML-free description, with "0:01" for its one-second
        // length.
        Podcast27181_Episode episode = openTheSecondEpisodeWhileTheFirstStreams(TITLES[1], TITLES[0], "Mar 8, 2024",
                "Another second of quiet.", "0:01");
        assertTheEpisodeControlsDriveTheService(episode, 600);
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheCachedFile() {
        // Row 2 is Part one, so the cached file comes from part1.wav.
        assertDownloadModePlaysTheCachedFile(2, HOST + "part1.wav", 8044);
    }

    @Test
    public void shareNamesTheEpisodeRepeatSetsTheModeAndUpReturnsToTheDashboard() {
        Podcast27181 list = openList().get();
        contextMenu(list, 1, SHARE);
        // The context menu's share on row 1 includes the date before the URI.
        assertEquals("Listening to Part two: Still quiet (Mar 8, 2024) " + HOST + "part2.wav", sharedText(list));

        assertTheRepeatItemsSetTheMode(list);
        // This reference is kept so the next step can check the service's list by identity.
        Playlist playlist = Podcast27181_PlaylistManager.getCurrent();

        // The service repeats the track it completes; share now names what it plays.
        contextMenu(list, 0, STREAM);
        // The service must hold the manager's very playlist object, not an equal copy.
        assertSame(playlist, audio.getPlaylist());
        assertTheServiceRepeatsTheTrackItCompletes(0);
        select(list, R.id.share);
        // This share, from the list's options menu, names Part three with no date.
        assertEquals("Listening to Part three: The quiet end " + HOST + "part3.wav", sharedText(list));

        Podcast27181_Episode episode = openEpisode(list, 2).get();
        select(episode, R.id.share);
        // Sharing from the episode screen for row 2 includes its date.
        assertEquals("Listening to Part one: Quiet (Mar 1, 2024) " + HOST + "part1.wav", sharedText(episode));
        assertUpReturnsToTheDashboard(list, episode);
    }
}
