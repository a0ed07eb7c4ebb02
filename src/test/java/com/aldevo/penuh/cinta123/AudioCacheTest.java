/*
 * Drives AudioCacheService through AppHost against a local HTTP server with three clips: a
 * complete one, an HTML page under an audio name, and one that trickles in slowly. The tests check
 * the states reported to a listener, the files left at the target and temp paths, and the
 * broadcasts sent. They also check saving, loading and switching the cache file.
 */
package com.aldevo.penuh.cinta123;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String ACTION = "com.aldevo.penuh.cinta123.AudioCache.action.";
    private static final String EXTRA = "com.aldevo.penuh.cinta123.extra.";
    /**
     * 20000 zero bytes; only the length is checked.
     */
    private static final byte[] CLIP = new byte[20000];

    private AppHost host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The length is declared, so the client knows where the clip ends.
            exchange.sendResponseHeaders(200, CLIP.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CLIP);
            }
        });
        server.createContext("/page.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Length 0 means a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>not audio</html>".getBytes());
            }
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // 400 writes of 64 bytes, 25 ms apart: about ten seconds for 25600 bytes, long enough
            // to cancel midway.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 400; i++) {
                    out.write(new byte[64]);
                    out.flush();
                    Thread.sleep(25);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        // One thread per exchange, so the slow clip does not hold back other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> cacheBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            // Keeps the word after the last dot: "...broadcast.ALREADY_IN_CACHE" gives
            // "ALREADY_IN_CACHE".
            if (sent.getAction().startsWith("com.aldevo.penuh.cinta123.AudioCache.broadcast.")) {
                actions.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private void start(String action, String extra, String value) {
        // Delivered directly, skipping the started-service queue, then run to completion.
        host.deliver(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.settle();
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedAndThenIsInTheCache() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<CacheItem.CacheState> states = new ArrayList<>();
        cache.setListener((uri, state) -> states.add(state));
        start("DOWNLOAD", "FROM_URI", base + "clip.wav");

        assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING,
                CacheItem.CacheState.DOWNLOADED), states);
        File file = new File(cache.getTargetPath(base + "clip.wav"));
        // The whole clip landed at the target path, and the temp file is gone.
        assertEquals(CLIP.length, file.length());
        assertFalse(new File(cache.getTempPath(base + "clip.wav")).exists());

        // The same uri again is answered from the cache without a new download.
        start("DOWNLOAD", "FROM_URI", base + "clip.wav");
        assertEquals("ALREADY_IN_CACHE", cacheBroadcasts().get(cacheBroadcasts().size() - 1));
    }

    @Test
    public void aWebPageIsRefusedAndLeavesNoFile() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        start("DOWNLOAD", "FROM_URI", base + "page.wav");
        // The server answers 200 but with an HTML type, and the service marks the entry ERROR.
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(base + "page.wav"));
        assertTrue(cacheBroadcasts().contains("ERROR"));
        assertFalse(new File(cache.getTargetPath(base + "page.wav")).exists());
        assertFalse(new File(cache.getTempPath(base + "page.wav")).exists());
    }

    @Test
    public void cancelStopsASlowDownloadAndTheOneQueuedBehindIt() throws InterruptedException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "slow.wav";
        cache.downloadFile(uri, false, false);
        // downloadFile leaves a start intent in the started-service queue; delivering it without
        // settling lets the test act before the download finishes.
        host.deliver(shadowOf(host.app).getNextStartedService());
        // Polls for up to 500 × 10 ms, five seconds in all, idling the main looper each time so
        // main-thread work can update the status.
        for (int wait = 0; wait < 500 && cache.getStatus(uri) != CacheItem.CacheState.DOWNLOADING; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String queued = base + "clip.wav";
        cache.downloadFile(queued, false, false);
        // The queued clip is cancelled before the running one, so it must never start.
        cache.cancelDownload(queued);
        cache.cancelDownload(uri);
        host.settle();
        // Both end CANCELLED and neither leaves a file: the running one's temp file is removed,
        // and the queued one has no target.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(queued));
        assertFalse(new File(cache.getTargetPath(queued)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndAMissingFileIsDownloadedAgain() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "clip.wav";
        start("DOWNLOAD", "FROM_URI", uri);
        File file = new File(cache.getTargetPath(uri));
        start("DELETE", "FROM_URI", uri);
        assertEquals("DELETED", cacheBroadcasts().get(cacheBroadcasts().size() - 1));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));

        start("DOWNLOAD", "FROM_URI", uri);
        // Marks the uri complete again and deletes its file, so the record claims a clip that is
        // gone; the next download must fetch it anew.
        cache.setComplete(uri, true);
        assertTrue(file.delete());
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals("DOWNLOADED", cacheBroadcasts().get(cacheBroadcasts().size() - 1));
        assertTrue(file.exists());
    }

    @Test
    public void aSavedCacheIsLoadedByANewService() {
        AudioCacheService first = host.service(AudioCacheService.class);
        String uri = base + "clip.wav";
        start("DOWNLOAD", "FROM_URI", uri);
        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        String path = first.getTargetPath(uri);
        // The first service is destroyed directly before a second, separate instance is built.
        first.onDestroy();

        // A new instance built straight from Robolectric, not the one AppHost keeps.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.loadCache("test_cache.dat");
        // settle runs whatever work loadCache started before the checks.
        host.settle();
        assertTrue(second.isCached(uri));
        assertEquals(path, second.getTargetPath(uri));
        second.onDestroy();
    }

    @Test
    public void requestingAnotherFileSavesTheFirstThenLoadsTheSecond() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.requestFile("a_cache.dat");
        host.settle();
        String uri = base + "clip.wav";
        start("DOWNLOAD", "FROM_URI", uri);
        // Clears earlier broadcasts so only those caused by the switch are compared.
        shadowOf(host.app).clearBroadcastIntents();
        cache.requestFile("b_cache.dat");
        host.settle();

        // Switching saves the open file first and loads the new one after.
        assertEquals(Arrays.asList("SAVED", "LOADED"), cacheBroadcasts());
        assertTrue(new File(host.app.getFilesDir(), "a_cache.dat").exists());
        // Entries of the first file are gone once the second is loaded.
        assertFalse(cache.isTracked(uri));
    }

    @Test
    public void aReplyForAFileNoLongerLoadingIsDropped() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // An entry already in the live cache, which the stray reply must not wipe.
        cache.setComplete("kept", true);
        AudioCacheMap other = new AudioCacheMap();
        other.setComplete("other", true);
        // A LOADED reply for a file the service never asked for, carrying a map with a different
        // entry.
        host.app.sendBroadcast(new Intent("com.aldevo.penuh.cinta123.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "stale.dat")
                .putExtra(EXTRA + "AUDIO_CACHE", other));
        host.settle();
        assertTrue(cache.isCached("kept"));
        assertFalse(cache.isTracked("other"));
    }
}
