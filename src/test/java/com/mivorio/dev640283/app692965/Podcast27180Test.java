/*
 * Runs Podcast27180's list and episode screens, the launcher's second entry, through the
 * ScreenHarness scenarios against the feed at HOST. Row checks use assertEpisodeRows, which reads
 * titles and a description from the RecyclerView rows instead of comparing a titles array. Share
 * is tested from the list's context menu and from the episode screen's menu, followed by the
 * repeat and up checks.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Podcast27180's episode list and episode screens, the launcher's second entry, in the {@link ScreenHarness}. */
@RunWith(RobolectricTestRunner.class)
public class Podcast27180Test extends ScreenHarness<Podcast27180, Podcast27180_Episode> {

    private static final String HOST = "http://127.0.0.1:8089/Podcast27180/";

    public Podcast27180Test() {
        // Position 1 in the launcher; the lambda clears the manager's static playlist before each
        // test and the getter lets the harness read it.
        super(Podcast27180.class, 1, Podcast27180_Episode.class, 1000,
                () -> Podcast27180_PlaylistManager.setCurrentPlaylist(null), Podcast27180_PlaylistManager::getCurrentPlaylist);
    }

    private static void assertEpisodeRows(Podcast27180 screen) {
        // Exactly three rows must be bound, so a longer or partly filled list fails here before
        // any row is checked.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Quiet hour 3", text(row(screen, 0), R.id.title));
        assertEquals("Quiet hour 2", text(row(screen, 1), R.id.title));
        // Row 2 is checked by its description rather than its title.
        assertEquals("The first quiet second.", text(row(screen, 2), R.id.description));
    }

    @Test
    public void theListExpandsTheFeedThenLoadsTheSavedList() {
        ActivityController<Podcast27180> first = openList();
        // The action bar shows the podcast's name once the list has loaded.
        assertEquals("Podcast 27180", first.get().getSupportActionBar().getTitle());
        assertEpisodeRows(first.get());
        // The reopened screen, without the feed, must show the same rows, which come from the
        // saved list.
        assertEpisodeRows(reopenWithoutTheFeed(first));
    }

    @Test
    public void refreshExpandsTheFeedAgainUnderASpinner() {
        Podcast27180 screen = openList().get();
        refreshUnderASpinner(screen, P + "Podcast27180.PlaylistManager.action.EXPAND");
        assertEpisodeRows(screen);
    }

    @Test
    public void streamPlaysTheEpisodeAndTheButtonsDriveTheService() {
        // The second row's file is episode2.wav, and the expected error text names that episode.
        assertTheButtonsDriveTheService(streamTheSecondEpisode(HOST + "episode2.wav"), "Unable to play Quiet hour 2");
    }

    @Test
    public void aTapOpensTheEpisodeWhoseControlsDriveTheService() {
        // "0:01" is the one-second duration; the date is the second episode's date, formatted.
        Podcast27180_Episode episode = openTheSecondEpisodeWhileTheFirstStreams("Quiet hour 2", "Quiet hour 3", "Mar 8, 2024",
                "The second quiet second.", "0:01");
        assertTheEpisodeControlsDriveTheService(episode, 600);
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheCachedFile() {
        // Row 2 is the oldest episode, served as episode1.wav.
        assertDownloadModePlaysTheCachedFile(2, HOST + "episode1.wav", 8044);
    }

    @Test
    public void shareRepeatAndUp() {
        Podcast27180 list = openList().get();
        // The context menu's share on row 1 must name Quiet hour 2 with its date and URI.
        contextMenu(list, 1, SHARE);
        assertEquals("Listening to Quiet hour 2 (Mar 8, 2024) " + HOST + "episode2.wav", sharedText(list));
        Podcast27180_Episode episode = openEpisode(list, 2).get();
        // Sharing from the episode screen opened at row 2 names Quiet hour 1 instead.
        select(episode, R.id.share);
        assertEquals("Listening to Quiet hour 1 (Mar 1, 2024) " + HOST + "episode1.wav", sharedText(episode));

        assertTheRepeatItemsSetTheMode(list);
        assertUpReturnsToTheDashboard(list, episode);
    }
}
