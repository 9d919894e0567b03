/*
 * Sends EXPAND and LOAD intents straight to the Podcast27179 playlist manager and records the
 * broadcasts it sends back. After each request the test checks the manager's static current
 * playlist and its stored status. expand() first puts a manual starting playlist in place, then
 * asks for it to be expanded from resource arrays and saved to FILE; load() reads that file back
 * with a maximum age. The local feed server is open only while expand() runs, so later loads can
 * succeed only from the saved file.
 */
package com.mivorio.dev640283.app692965;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Podcast27179's playlist manager, driven by the intents Podcast27179 sends it, with its
 * broadcasts received as that screen registers for them. The feed host is stubs/feeds on
 * 127.0.0.1:8089.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast27179PlaylistManagerTest {

    /**
     * Broadcast actions are built from this prefix, while the extra keys use EXTRA, which lacks
     * the Podcast27179 segment; both strings must match what the manager reads and sends.
     */
    private static final String MANAGER = "com.mivorio.dev640283.app692965.Podcast27179.PlaylistManager";
    private static final String EXTRA = "com.mivorio.dev640283.app692965.PlaylistManager.extra.";
    private static final String FILE = "Podcast27179_playlist.json";
    /**
     * Every episode URI must be this base plus the file name, which is the local feed server's
     * path.
     */
    private static final String HOST = "http://127.0.0.1:8089/Podcast27179/";

    private Application app;
    /** Each broadcast as "ACTION" or "ACTION STATUS" when it carries a status. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void registerAsTheScreenDoes() {
        app = RuntimeEnvironment.getApplication();
        // Listens for five broadcast actions under the manager's broadcast prefix, so any other
        // broadcast never reaches received.
        ScreenHarness.receive(intent -> {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips the prefix, and adds the STATUS extra when there is one; for example, a
            // not-loaded broadcast with status STALE becomes "PLAYLIST_NOT_LOADED STALE".
            String action = intent.getAction().substring((MANAGER + ".broadcast.").length());
            received.add(status == null ? action : action + " " + status);
        }, MANAGER + ".broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /** As Podcast27179.refreshPlaylistFromManager sends it. */
    private void expand() {
        Playlist.PlaylistBuilder startingList = new Playlist.PlaylistBuilder(app);
        // This path comes back as the playlist id, which assertEpisodes checks.
        startingList.path = "Podcast27179/podcast_playlist_692965_640283_27179";
        startingList.kind = Playlist.PlaylistKind.MANUAL;
        startingList.itemClassName = "com.mivorio.dev640283.app692965.Podcast27179_Episode";
        // The manager keeps its current playlist in a static, so the starting list must be set
        // before the request, and results are read back from the same static.
        Podcast27179_PlaylistManager.setCurrentPlaylist(startingList.build());

        Intent intent = new Intent(MANAGER + ".action.EXPAND", null, app, Podcast27179_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast27179_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast27179_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast27179_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast27179_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With saving turned on, the expected broadcasts are PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, and FILE is written for later loads.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(intent);
    }

    /** As Podcast27179.loadPlaylistWithMaxAge sends it. */
    private void load(String filename, long maxAgeMillisecs) {
        Intent intent = new Intent(MANAGER + ".action.LOAD", null, app, Podcast27179_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Maximum age in milliseconds; the tests use 86400000 (one day) and 10.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
        handle(intent);
    }

    /** Runs the request as the service's worker thread would, then delivers its broadcasts. */
    private void handle(Intent intent) {
        // Clearing first means each assertion sees only the broadcasts of this one request.
        received.clear();
        ScreenHarness.runIntentService(intent);
        // The broadcasts are only delivered once the main looper runs; without this idle, received
        // would stay empty.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertEpisodes(Playlist playlist) {
        // The feed gives three one-second remote episodes, newest first, each with its RFC 822
        // publication date.
        assertEquals(3, playlist.size());
        String[][] expected = {
            {"Episode 3: Silence again", "Mon, 15 Jan 2024 12:00:00 +0000", "episode3.wav"},
            {"Episode 2: More silence", "Mon, 08 Jan 2024 12:00:00 +0000", "episode2.wav"},
            {"Episode 1: Silence", "Mon, 01 Jan 2024 12:00:00 +0000", "episode1.wav"},
        };
        for (int i = 0; i < 3; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(expected[i][0], item.title);
            assertEquals(expected[i][1], item.pubDate);
            assertEquals(HOST + expected[i][2], item.uri);
            assertEquals(1, item.duration);
            assertTrue(item.isRemote());
        }
        // The description keeps its inline HTML tags as text.
        assertEquals("A second of <b>silence</b>, once more.", playlist.getItem(1).description);
        assertEquals("Podcast27179/podcast_playlist_692965_640283_27179", playlist.id);
        assertEquals("Podcast 27179", playlist.author);
    }

    @Test
    public void expandFetchesTheFeedAndSavesItsEpisodes() throws Exception {
        // Checks that these resource arrays count as expandable before the expand path is tested.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast27179_track_types, R.array.Podcast27179_track_files));
        // try-with-resources closes the server right after the request, so nothing later can reach
        // the feed.
        try (StaticFileServer feeds = StaticFileServer.feeds()) {
            expand();
        }
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        assertEpisodes(Podcast27179_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, Podcast27179_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReadsTheSavedListWhileItIsFresh() throws Exception {
        try (StaticFileServer feeds = StaticFileServer.feeds()) {
            expand();
        }
        Playlist expanded = Podcast27179_PlaylistManager.getCurrentPlaylist();

        // Loads one day after saving, well within the age limit: the test expects a new object
        // with the same episodes and a FRESH status.
        load(FILE, 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        Playlist loaded = Podcast27179_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEpisodes(loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(PlaylistStatus.FRESH, Podcast27179_PlaylistManager.getStatus(app));

        // For a file that was never written, the not-found result shows up both in the broadcast's
        // status and in the stored status.
        load("Podcast27179_missing.json", 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), received);
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast27179_PlaylistManager.getStatus(app));

        // After sleeping 20 ms, the saved file is older than the 10 ms limit, so it is reported as
        // STALE and not loaded.
        Thread.sleep(20);
        load(FILE, 10L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), received);
        assertEquals(PlaylistStatus.STALE, Podcast27179_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandReportsAnErrorWhenTheFeedHostAnswers404() throws Exception {
        // An empty temporary directory served on the feed port has no feed files, so the expand
        // request cannot fetch the feed.
        File empty = Files.createTempDirectory("feeds").toFile();
        try (StaticFileServer host = new StaticFileServer(empty, StaticFileServer.FEED_PORT)) {
            expand();
        }
        // Only the error broadcast arrives, and there is no saved broadcast, because the expand
        // failed before any save.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), received);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast27179_PlaylistManager.getStatus(app));
    }
}
