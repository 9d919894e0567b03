/*
 * Robolectric tests that drive AudioCacheService through intents and check its broadcasts, its
 * status table and the files it writes, downloading from a local test server. The test acts as the
 * system: runUntil drains the intents the code under test starts, creates each service once and
 * keeps its controller in services, delivers startCommand, and idles the main looper so broadcasts
 * reach received. The binder taken in setUp gives direct access to the cache for status queries
 * and calls. Every wait is bounded by a ten-second deadline.
 */
package com.mivorio.dev640283.app692965;

import static com.mivorio.dev640283.app692965.ScreenHarness.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev640283.app692965.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The download cache as the screens use it: intents to AudioCacheService, its broadcasts, its binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service controllers by class name; a controller stays here so later intents for that class
     * reach the same instance, and is removed once a test destroys it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every broadcast caught, in arrival order; the lookup helpers below filter it.
     */
    private final List<Intent> received = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void startCacheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers for the full actions built from each prefix and name, the same strings the
        // lookups below match against.
        ScreenHarness.receive(received::add, P + "AudioCache.broadcast.", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE");
        ScreenHarness.receive(received::add, P + "FileDownloader.broadcast.", "PROGRESS", "CANCELLED");

        Intent start = cacheIntent("START");
        app.startService(start);
        // The START intent asks for the service; runUntil creates it and delivers the intent, then
        // returns once its controller exists.
        runUntil(() -> services.containsKey(AudioCacheService.class.getName()));
        // onBind hands back a ServiceBinder; its weak reference still resolves because the
        // controller kept in services holds the service.
        cache = (AudioCacheService) ((ServiceBinder) services.get(AudioCacheService.class.getName())
                .get().onBind(start)).service.get();
    }

    @Test
    public void downloadsTwoFilesAndAnswersAlreadyInCacheForAThird() throws Exception {
        // bytes seeds Random with the size, so content is fixed per size and differs between these
        // two files.
        byte[] a = bytes(40000);
        byte[] b = bytes(9000);
        Files.write(new File(folder.getRoot(), "a.mp3").toPath(), a);
        Files.write(new File(folder.getRoot(), "b.mp3").toPath(), b);
        // Port 0 lets the server take any free port; server.url builds the matching address.
        try (StaticFileServer server = new StaticFileServer(folder.getRoot(), 0)) {
            String uriA = server.url("a.mp3");
            String uriB = server.url("b.mp3");
            // Downloads run one after the other, each awaiting its own DOWNLOADED broadcast.
            String pathA = download(uriA);
            String pathB = download(uriB);

            assertArrayEquals(a, Files.readAllBytes(new File(pathA).toPath()));
            assertArrayEquals(b, Files.readAllBytes(new File(pathB).toPath()));
            assertTrue(received(P + "AudioCache.broadcast.DOWNLOADING", uriA) != null);
            // The last progress broadcast for a reports both counts equal to the 40000 bytes
            // served, so the transfer ended complete.
            Intent progress = last(P + "FileDownloader.broadcast.PROGRESS", uriA);
            assertEquals(a.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
            assertEquals(a.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
            assertEquals(b.length, last(P + "FileDownloader.broadcast.PROGRESS", uriB)
                    .getLongExtra(P + "extra.TOTAL_BYTES", 0));
            for (String uri : new String[] {uriA, uriB}) {
                assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri));
                assertTrue(cache.isCached(uri));
            }

            // Asking again for a file already downloaded answers ALREADY_IN_CACHE with the same
            // cache path instead of downloading.
            app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uriA));
            Intent already = await(P + "AudioCache.broadcast.ALREADY_IN_CACHE", uriA);
            assertEquals(pathA, already.getStringExtra(P + "extra.TO_PATH"));
        }
    }

    @Test
    public void anHtmlPageEndsInErrorAndACancelEndsADownload() throws Exception {
        // The page's content type is not audio, so the download is refused with ERROR and no file
        // is left at the cache path.
        Files.write(new File(folder.getRoot(), "page.html").toPath(), "<html></html>".getBytes());
        try (StaticFileServer server = new StaticFileServer(folder.getRoot(), 0)) {
            String page = server.url("page.html");
            app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", page));
            Intent error = await(P + "AudioCache.broadcast.ERROR", page);
            assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheStatus.ERROR, cache.getStatus(page));
            assertFalse(new File(cache.getFilePath(page)).exists());
        }

        // A server that sends half the file, then waits until the download is cancelled.
        CountDownLatch cancelled = new CountDownLatch(1);
        // Backlog 1 on the loopback address; the thread below serves exactly one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads the request headers up to the blank line that ends them.
                    while (!request.readLine().isEmpty()) {
                    }
                    OutputStream out = socket.getOutputStream();
                    // Announces 20000 bytes but sends only 10000, so the client's read blocks
                    // until the latch is released.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 20000\r\n\r\n")
                            .getBytes());
                    out.write(new byte[10000]);
                    out.flush();
                    cancelled.await();
                    out.write(new byte[10000]);
                    out.flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();

            String uri = "http://127.0.0.1:" + server.getLocalPort() + "/slow.mp3";
            app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
            // The first progress broadcast shows the transfer has begun, so the status is
            // DOWNLOADING.
            await(P + "FileDownloader.broadcast.PROGRESS", uri);
            assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(uri));

            cache.cancelDownload(uri);
            // cancelDownload starts FileDownloader with a cancel intent; the test takes that
            // intent and delivers it itself instead of through runUntil.
            Intent cancel = shadowOf(app).getNextStartedService();
            // Removed from services so no later intent reaches the destroyed instance; runUntil
            // would create a fresh one.
            ServiceController<? extends Service> downloader = services.remove(FileDownloader.class.getName());
            downloader.withIntent(cancel).startCommand(0, 2);
            // The downloader stopped itself, so the system destroys it.
            assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
            downloader.destroy();
            // The transfer still waits for data, so no CANCELLED is out yet; the worker sends the one.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, count(P + "FileDownloader.broadcast.CANCELLED", uri));
            // Sending the rest unblocks the read, after which the worker can notice the cancel.
            cancelled.countDown();

            runUntil(() -> count(P + "FileDownloader.broadcast.CANCELLED", uri) == 1);
            assertEquals(CacheStatus.CANCELLED, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyItCannot() throws Exception {
        Files.write(new File(folder.getRoot(), "a.mp3").toPath(), bytes(5000));
        Files.write(new File(folder.getRoot(), "b.mp3").toPath(), bytes(5000));
        try (StaticFileServer server = new StaticFileServer(folder.getRoot(), 0)) {
            String uri = server.url("a.mp3");
            String path = download(uri);

            // DELETED carries the deleted file's path in TO_PATH.
            app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", uri));
            assertEquals(path, await(P + "AudioCache.broadcast.DELETED", uri).getStringExtra(P + "extra.TO_PATH"));
            assertFalse(new File(path).exists());
            assertFalse(cache.isCached(uri));

            // A path that can't be deleted (a folder with a file in it) gives ERROR for that uri.
            String other = server.url("b.mp3");
            File otherPath = new File(download(other));
            // Swapping the cached file for a folder that holds a file makes the delete fail, since
            // File.delete cannot remove a non-empty folder.
            otherPath.delete();
            new File(otherPath, "x").mkdirs();
            app.startService(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", other));
            assertEquals(app.getString(R.string.unable_to_delete_file, otherPath.getPath()),
                    await(P + "AudioCache.broadcast.ERROR", other).getStringExtra(P + "extra.ERROR_MESSAGE"));
            // A failed delete keeps the entry's downloaded flag.
            assertTrue(cache.isCached(other));

            // A delete that ends after the service is destroyed still deletes the file and says so.
            app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
            // Count 2 because the first download of this uri already sent one DOWNLOADED.
            runUntil(() -> count(P + "AudioCache.broadcast.DOWNLOADED", uri) == 2);
            ServiceController<? extends Service> service = services.remove(AudioCacheService.class.getName());
            // The DELETE goes straight to the controller with start id 2, and the service is
            // destroyed right after, before its work has finished.
            service.withIntent(cacheIntent("DELETE").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
            service.destroy();
            // The second DELETED for this uri still arrives after onDestroy.
            runUntil(() -> count(P + "AudioCache.broadcast.DELETED", uri) == 2);
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void switchingIndexFilesSavesOneAndLoadsTheOther() {
        // Loads the index file first.dat; the entries set next belong to that index.
        app.startService(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", "first.dat"));
        await(P + "AudioCache.broadcast.LOADED", null);
        cache.setDownloaded("http://h/a.mp3", true);
        cache.setProgressAndStatus("http://h/a.mp3", 4321, CacheStatus.PAUSED);
        cache.setStatus("http://h/b.mp3", CacheStatus.QUEUED);

        // Switching saves the current index under its own name (SAVED first.dat) and loads
        // second.dat, which has none of these entries, so a.mp3 reads NONE with progress -1.
        cache.requestCache("second.dat");
        runUntil(() -> count(P + "AudioCache.broadcast.LOADED", null) == 2);
        assertEquals("first.dat", received(P + "AudioCache.broadcast.SAVED", null).getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheStatus.NONE, cache.getStatus("http://h/a.mp3"));
        assertEquals(-1, cache.getProgress("http://h/a.mp3"));

        // Loading first.dat back restores what was saved: PAUSED at 4321 bytes with the downloaded
        // flag for a, QUEUED without the flag for b.
        cache.requestCache("first.dat");
        runUntil(() -> count(P + "AudioCache.broadcast.LOADED", null) == 3);
        assertEquals("first.dat", last(P + "AudioCache.broadcast.LOADED", null).getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheStatus.PAUSED, cache.getStatus("http://h/a.mp3"));
        assertEquals(4321, cache.getProgress("http://h/a.mp3"));
        assertTrue(cache.isCached("http://h/a.mp3"));
        assertEquals(CacheStatus.QUEUED, cache.getStatus("http://h/b.mp3"));
        assertFalse(cache.isCached("http://h/b.mp3"));
    }

    /** Downloads uri through the cache service and returns the cached file's path. */
    private String download(String uri) {
        app.startService(cacheIntent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        return await(P + "AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH");
    }

    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** Plays the system's part (starts the services asked for) until done holds. */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) {
        // Ten-second deadline over the whole wait, checked once per round.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent next;
            // Drains every intent started since the last round, including ones the services start
            // while handling earlier ones.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        // Each service class is created once, on its first intent.
                        services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                // Every delivery here uses start id 1.
                services.get(name).withIntent(next).startCommand(0, 1);
            }
            // Idling runs work posted to the main thread, which delivers broadcasts into received
            // before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short sleep lets background download threads progress between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent await(String action, String uri) {
        runUntil(() -> received(action, uri) != null);
        // Returns the earliest match, not the latest.
        return received(action, uri);
    }

    private List<Intent> all(String action, String uri) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)
                    && (uri == null || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent received(String action, String uri) {
        List<Intent> found = all(action, uri);
        return found.isEmpty() ? null : found.get(0);
    }

    private Intent last(String action, String uri) {
        List<Intent> found = all(action, uri);
        // Fails the test, labelled with the action, when nothing matched.
        assertFalse(action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    private int count(String action, String uri) {
        return all(action, uri).size();
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeded by size, so the same size always yields the same bytes: the two 5000-byte files
        // in the delete test are identical.
        new Random(size).nextBytes(data);
        return data;
    }
}
