/*
 * Robolectric tests for AudioCacheService against a real local HttpServer that serves 100,000 zero
 * bytes. It sends them as text/html for paths ending in .html and as audio/mpeg otherwise, and
 * paths starting with /slow pause after the first half until the release latch opens. Each local
 * broadcast matching filter() is recorded in arrival order. await stands in for the system: it
 * runs the services the code started and idles the main looper until a condition holds or 1000
 * rounds pass. The tests cover download and autoplay, reuse of cached files, failures, cancelling,
 * deleting, saving, loading and merging cache files, bound clients and least-recently-used
 * eviction.
 */
package com.caldedex.lagumakassar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String A = "com.caldedex.lagumakassar.AudioCache.";
    private static final String D = "com.caldedex.lagumakassar.FileDownloader.broadcast.";
    private static final String X = "com.caldedex.lagumakassar.extra.";
    /**
     * All zeros; the server announces its full length and writes it in two 50,000-byte halves.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds /slow responses after their first half. The tests that need the rest count it down,
     * and tearDown always does, so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private ServiceController<FileDownloader> downloader;
    /**
     * Increased for every command that await delivers, so each command gets its own id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager keeps a static singleton; clearing mInstance by reflection gives
        // each test a fresh manager without receivers left over from earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // page.html gets an HTML content type, which unreachableOrHtmlDownloadFails expects to
            // end in ERROR.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares all 100,000 bytes even for slow paths, so a response cut after 50,000 is
            // short of its declared length.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 50000);
                out.flush();
                // Blocks this server thread until release is counted down.
                if (path.startsWith("/slow")) release.await();
                out.write(AUDIO, 50000, 50000);
            }
            catch (Exception e) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Registered on the fresh manager, so it records every broadcast of this test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter());
        // Only created: commands reach it through onStartCommand, either directly or through
        // await.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only actions under the service prefix A plus "broadcast." and the downloader prefix D
        // are recorded; other broadcasts are ignored.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(A + "broadcast." + action);
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) filter.addAction(D + action);
        return filter;
    }

    /** Plays Android's part: runs each service that the code started, then delivers broadcasts. */
    private void await(BooleanSupplier done) throws Exception {
        // i == 0 makes the first round run even when done already holds, so send can use () ->
        // true to process pending work exactly once.
        for (int i = 0; i == 0 || i < 1000 && !done.getAsBoolean(); i++) {
            Intent intent;
            // Drained repeatedly, since handling one intent may start another service.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                // The one service under test receives the command itself, so its state carries
                // across sends.
                if (cls == AudioCacheService.class) service.onStartCommand(intent, 0, ++startId);
                else if (cls == FileDownloader.class) {
                    // FileDownloader is built on first use and reused, so every command for it
                    // goes to the same instance.
                    if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create();
                    downloader.withIntent(intent).startCommand(0, ++startId);
                }
                else Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
            // Runs the queued main-looper tasks, which delivers pending local broadcasts to the
            // recording receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives server and worker threads time between rounds.
            if (!done.getAsBoolean()) Thread.sleep(10);
        }
        // Fails with "timed out" when done still doesn't hold after the last round.
        assertTrue("timed out", done.getAsBoolean());
    }

    private BooleanSupplier received(String action) {
        return () -> find(action) != null;
    }

    private Intent find(String action) {
        // Returns the earliest matching broadcast.
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) return intent;
        return null;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) count++;
        return count;
    }

    private void send(String action, String... extras) throws Exception {
        Intent intent = new Intent(A + "action." + action, null, app, AudioCacheService.class);
        // Extras come as name and value pairs, and each name gets the X prefix; for example
        // ("FROM_URI", uri) sets X + "FROM_URI" to uri.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(X + extras[i], extras[i + 1]);
        app.startService(intent);
        // One round: the command is handled and pending broadcasts delivered, without waiting for
        // any outcome.
        await(() -> true);
    }

    private String download(String name) throws Exception {
        String uri = base + name;
        send("DOWNLOAD", "FROM_URI", uri);
        // Waits on the item's status rather than a broadcast, so the item is DOWNLOADED before the
        // caller continues.
        await(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadCachesTheFileAutoplaysAndSavesTheCache() throws Exception {
        // Makes c1 the current cache file, so the save after the download can be loaded back at
        // the end.
        service.setCurrentFilename("c1");
        String uri = base + "song.mp3";
        Intent play = new Intent("play");
        // AUTOPLAY_INTENT is a broadcast PendingIntent; the test expects it to be the first
        // broadcast the shadow records, with action "play".
        app.startService(new Intent(A + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        // SAVED is awaited as the last event, and the earlier ones are checked afterwards.
        await(received(A + "broadcast.SAVED"));
        assertNotNull(find(A + "broadcast.DOWNLOADING"));
        assertNotNull(find(A + "broadcast.DOWNLOADED"));
        assertNotNull(find(D + "PROGRESS"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        File file = new File(service.getCachedPath(uri));
        assertEquals(file.getParent(), service.getCacheDirectory());
        assertTrue(service.getFileName(uri).endsWith("song.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service is expected to have left the foreground once the download is over.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.load(app, "c1", 10).isCached(uri));
    }

    @Test
    public void cachedFileIsNotDownloadedAgainUnlessOverwritten() throws Exception {
        String uri = download("song.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        await(received(A + "broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertEquals(1, count(D + "DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // With true as the second argument, a second transfer runs despite the cached copy, seen
        // as a second DOWNLOADED from the downloader.
        service.startDownload(uri, true, false, null);
        await(() -> count(D + "DOWNLOADED") == 2);
    }

    @Test
    public void unreachableOrHtmlDownloadFails() throws Exception {
        // Binding a ServerSocket and closing it yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/song.mp3";
        for (String uri : new String[] {unreachable, base + "page.html"}) {
            // Cleared each round, so find sees only this URI's broadcasts.
            broadcasts.clear();
            // download is expected to accept the URI even though the transfer later fails.
            assertTrue(service.download(uri));
            await(() -> service.getCacheItem(uri).status == CacheItem.Status.ERROR);
            assertNotNull(find(D + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
            assertNotNull(find(A + "broadcast.ERROR"));
            assertFalse(new File(service.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        service.download(uri);
        await(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uri);
        // One round hands the cancel to the downloader while the server still holds back the
        // second half.
        await(() -> true);
        // The server may only now send the rest, and the transfer is still expected to end
        // CANCELLED, with no DOWNLOADED broadcast and no file.
        release.countDown();
        await(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertNotNull(find(D + "CANCELLED"));
        assertNull(find(D + "DOWNLOADED"));
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("song.mp3");
        String path = service.getCachedPath(uri);
        send("DELETE", "FROM_URI", uri);
        await(received(A + "broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackIntoAnotherService() throws Exception {
        // u1 is given size 3, DOWNLOADED and the flag, and the reload below expects it to come
        // back cached with these values.
        service.setItemSizeAndState("u1", 3, CacheItem.Status.DOWNLOADED);
        service.setItemFlag("u1", true);
        service.onStartCommand(new Intent(A + "action.SAVE_CACHE").putExtra(X + "FILENAME", "c6"), 0, 1);
        // The short sleep lets the save start before u2 is set, and the reload still expects u2.
        Thread.sleep(5);
        service.setItemState("u2", CacheItem.Status.READY); // changed while the save runs
        await(received(A + "broadcast.SAVED"));
        broadcasts.clear();
        // The first ONLY_IF_CHANGED save still writes, because u2 changed after the earlier save
        // began. The second, with nothing changed since, starts no service.
        Intent onlyIfChanged = new Intent(A + "action.SAVE_CACHE").putExtra(X + "FILENAME", "c6").putExtra(X + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 1);
        await(received(A + "broadcast.SAVED"));
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        // A fresh service stands for a restart; the item "early", set before c6 is loaded, must
        // survive the load alongside the file's items.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheService.registerCache("c6", null);
        service.setItemState("early", CacheItem.Status.READY);
        service.setCurrentFilename("c6");
        await(received(A + "broadcast.LOADED"));
        assertTrue(service.hasItem("early") && service.hasItem("u2"));
        assertTrue(service.isCached("u1"));
        assertEquals(3, service.getCacheItem("u1").size);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("u1").status);
        // After saving to c7, the file is expected to keep its own "old" entry and not gain u1
        // from the current cache.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("old", CacheItem.Status.READY);
        other.save(app, "c7");
        send("SAVE_CACHE", "FILENAME", "c7");
        AudioCacheMap saved = AudioCacheMap.load(app, "c7", 10);
        assertTrue(saved.contains("old") && !saved.contains("u1"));
        broadcasts.clear();
        // Loading a file that doesn't exist is expected to broadcast ERROR.
        send("LOAD_CACHE", "FILENAME", "missing");
        await(received(A + "broadcast.ERROR"));
    }

    @Test
    public void mergeAndDeleteJoinsTheOtherFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("old", CacheItem.Status.READY);
        other.save(app, "other");
        service.setItemState("new", CacheItem.Status.READY);
        // The other file's items are expected to join the current ones, and the file is removed.
        service.mergeAndDelete("other");
        await(() -> find(A + "broadcast.LOADED") != null && !app.getFileStreamPath("other").exists());
        assertTrue(service.hasItem("old"));
        assertTrue(service.hasItem("new"));
        // With the file gone, a second merge starts no service.
        service.mergeAndDelete("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download begins while a is the current file.
        service.setCurrentFilename("a");
        String uri = base + "slow.mp3";
        service.download(uri);
        await(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
        // Switching to b before the download ends checks that its result is recorded in a, not in
        // the now-current map.
        service.setCurrentFilename("b");
        release.countDown();
        await(received(A + "broadcast.DOWNLOADED"));
        assertFalse(service.hasItem(uri));
        assertTrue(AudioCacheMap.load(app, "a", 10).isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientSetsItemsAndEachStatusChangeIsBroadcast() throws Exception {
        // onBind returns a ServiceBinder whose getService is the service itself, used here through
        // the AudioCacheManager type.
        AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        manager.setItemSizeAndState("u", 7, CacheItem.Status.QUEUED);
        manager.setItemFlag("u", true);
        // STATUS_CHANGE carries the status name under STATUS and the item's key under FILE.
        await(received(A + "broadcast.STATUS_CHANGE"));
        Intent change = find(A + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
        assertEquals("u", change.getStringExtra(X + "FILE"));
        assertEquals(7, manager.getCacheItem("u").size);
        assertTrue(manager.hasItem("u") && manager.isCached("u"));
        assertFalse(manager.hasItem("v"));
    }

    @Test
    public void leastRecentlyUsedItemFallsOutAndItsFileIsDeleted() throws Exception {
        String uri = download("song.mp3");
        String path = service.getCachedPath(uri);
        // Adding getCacheSize() new items pushes out the least recently used entry, the downloaded
        // song, while u0, added after it, stays.
        for (int i = 0; i < AudioCacheService.getCacheSize(); i++) service.setItemState("u" + i, CacheItem.Status.READY);
        await(received(A + "broadcast.DELETED"));
        // The DELETED broadcast names the evicted URI under FROM_URI.
        assertEquals(uri, find(A + "broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(service.hasItem(uri));
        assertTrue(service.hasItem("u0"));
        assertFalse(new File(path).exists());
    }
}
