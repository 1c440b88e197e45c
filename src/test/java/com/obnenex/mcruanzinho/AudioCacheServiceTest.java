/*
 * Robolectric tests that drive AudioCacheService with the intents a screen sends, against an
 * HttpServer on 127.0.0.1. That server serves /track.mp3 in two halves, /page.mp3 as an HTML page,
 * and 404 for everything else. Every AudioCache broadcast is collected in broadcasts, which last
 * and states query. notification() reads the download notification from the shadow
 * NotificationManager. The second half of /track.mp3 waits on the release latch, so a test can
 * watch progress or cancel mid-download before releasing it. Host.run and Host.runUntil drive the
 * service's work between assertions.
 */
package com.obnenex.mcruanzinho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache's jobs, each started by an intent to AudioCacheService as the screens send it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheServiceTest.OnlineDevice.class)
public class AudioCacheServiceTest {
    /**
     * The host's part: the device is online. Robolectric does not model the device's network, and NetworkState sees
     * the test machine's own interfaces, which may be the loopback alone (the test server on 127.0.0.1 needs no more).
     * A test may take the device offline.
     */
    @Implements(NetworkState.class)
    public static class OnlineDevice {
        /**
         * Static because the shadowed static isOnline reads it; setUp sets it back to true since
         * static state outlives each test.
         */
        static boolean online = true;

        @Implementation
        protected static boolean isOnline() {
            return online;
        }
    }

    private static final String P = "com.obnenex.mcruanzinho.";
    /**
     * 100000 bytes, so the server pauses after 50000 of them.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    // the second half of /track.mp3 waits for it
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        Host.reset();
        OnlineDevice.online = true;
        // The fixed seed gives the same bytes in every test, so assertArrayEquals compares against
        // known content.
        new Random(1).nextBytes(AUDIO);
        // Port 0 lets the system choose a free port; url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", this::serveTrack);
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Not here</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();   // any other path: 404

        IntentFilter filter = new IntentFilter();
        // Registers every broadcast a test reads. The default category is added because an intent
        // matches only if the filter holds all of its categories.
        for (String name : new String[] {"STATUS_CHANGE", "ERROR", "DOWNLOADED", "DELETED", "SAVED", "LOADED",
                "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a handler still waiting in serveTrack finish, so stop does
        // not block on it for up to 10 s.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheShowingItsProgress() throws IOException {
        String url = url("/track.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // Progress above 0 with only 50000 bytes sent shows the download is mid-way. The maximum
        // must equal the Content-Length of 100000.
        Host.runUntil(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(AUDIO.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        release.countDown();
        Host.runUntil(() -> last("DOWNLOADED") != null);
        AudioCacheService service = Host.service(AudioCacheService.class);
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(service.getFilePath(url), path);
        assertTrue(path.startsWith(service.cacheMap.getDirectory() + File.separator));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // states drops repeats, so only changes of state are compared.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertTrue(service.isInCache(url));
        assertNull(notification());
    }

    @Test
    public void aDownloadTheServerRefusesEndsInError() {
        // Each pair is a path and the text its error must contain: "404" from the status line, and
        // "text/html" from the rejected content type.
        for (String[] refused : new String[][] {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}}) {
            String url = url(refused[0]);
            send("DOWNLOAD", "FROM_URI", url);
            Host.run();
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), states(url));
            assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(refused[1]));
            assertFalse(Host.service(AudioCacheService.class).isInCache(url));
        }
        assertNull(notification());
    }

    @Test
    public void aDownloadThatDoesNotStartLeavesNoNotificationBehind() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        String url = url("/track.mp3");
        cached(service.cacheMap, url);
        // download returns true for a track already cached and false while offline. Neither call,
        // nor the DOWNLOAD of a 404 path that follows, may leave the notification behind.
        assertTrue(service.download(url));   // in the cache already
        OnlineDevice.online = false;
        assertFalse(service.download(url("/a.mp3")));
        OnlineDevice.online = true;
        send("DOWNLOAD", "FROM_URI", url("/missing.mp3"));
        Host.run();
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertNull(notification());
    }

    @Test
    public void aCancelDuringTheDownloadEndsInCancelled() {
        String url = url("/track.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        Host.runUntil(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        AudioCacheService service = Host.service(AudioCacheService.class);
        // Cancelled while serveTrack still holds back the second half, so the downloader is
        // blocked in read.
        service.cancelDownload(url);
        Host.runUntil(() -> true);   // delivers the CANCEL while the download waits for its second half

        // Releasing the rest lets read return, so the downloader reaches its next cancel check.
        release.countDown();
        Host.run();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), states(url));
        // Neither the finished file nor the partial one may remain.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        assertNull(notification());
    }

    @Test
    public void deleteRemovesTheCachedFileAndTheItemReturnsToReady() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        String url = url("/track.mp3");
        File file = cached(service.cacheMap, url);

        send("DELETE", "FROM_URI", url);
        Host.runUntil(() -> last("DELETED") != null);
        assertFalse(file.exists());
        // After the delete the item is READY, not NONE, and isInCache is false.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertFalse(service.isInCache(url));
        assertEquals(url, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aSavedCacheLoadsBackIntoANewServiceInstance() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        String downloaded = url("/track.mp3");
        String failed = url("/missing.mp3");
        File file = cached(service.cacheMap, downloaded);
        // The downloaded URL has a file and a progress of 4000; the failed URL has only an ERROR
        // state, so the save must carry both kinds of item.
        service.setProgress(downloaded, 4000);
        service.cacheMap.setState(failed, CacheItem.CacheState.ERROR);
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        Host.run();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // A second instance whose starting intent is LOAD_CACHE, reading the file saved above.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class)
                        .putExtra(P + "extra.FILENAME", "audio_cache.dat")).create().startCommand(0, 1).get();
        Host.run();
        assertNotNull(last("LOADED"));
        // Different maps prove the restarted instance loaded the values itself rather than sharing
        // the first instance's map.
        assertNotSame(service.cacheMap, restarted.cacheMap);
        CacheItem item = restarted.getCacheItem(downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.stale);
        assertEquals(4000, item.progress);
        assertEquals(file.getPath(), restarted.getFilePath(downloaded));
        assertEquals(CacheItem.CacheState.ERROR, restarted.getCacheItem(failed).state);
        assertFalse(restarted.isInCache(failed));
    }

    @Test
    public void aScreensOldCacheFileIsMergedOnceAndDeleted() throws IOException {
        AudioCacheService service = Host.service(AudioCacheService.class);
        String onlyInFile = url("/a.mp3");
        String newer = url("/b.mp3");
        // A separate map, written into the app's files directory under the name that
        // requestLoadAndMerge is given.
        AudioCacheMap old = new AudioCacheMap(null);
        File oldFile = cached(old, onlyInFile);
        old.setState(newer, CacheItem.CacheState.ERROR);
        File mapFile = context.getFileStreamPath("Audio408597_cache.dat");
        old.write(mapFile);
        File newerFile = cached(service.cacheMap, newer);

        service.requestLoadAndMerge("Audio408597_cache.dat");
        // Deleting the file is the last step of the merge, so its absence marks the merge as done.
        Host.runUntil(() -> !mapFile.exists());
        assertEquals(oldFile.getPath(), service.getFilePath(onlyInFile));
        assertTrue(service.isInCache(onlyInFile));
        assertEquals(newerFile.getPath(), service.getFilePath(newer));   // the service's own item wins
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(newer).state);

        service.requestLoadAndMerge("Audio408597_cache.dat");   // merged once: not looked for again
        // No started service shows the second request was answered without any intent to the
        // service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aFileThatIsMissingOrNoCacheMapDoesNotLoad() throws IOException {
        // other.dat exists but holds HTML rather than a cache map, and missing.dat does not exist.
        // Each must give exactly one ERROR and no LOADED.
        Files.write(context.getFileStreamPath("other.dat").toPath(), "<html></html>".getBytes());
        for (String filename : new String[] {"other.dat", "missing.dat"}) {
            send("LOAD_CACHE", "FILENAME", filename);
            Host.run();
        }
        assertEquals(2, broadcasts.stream().filter(b -> b.getAction().endsWith(".ERROR")).count());
        assertNull(last("LOADED"));
    }

    /**
     * Content-Length is sent up front so the downloader knows the total. The first half is
     * flushed, then the handler waits up to 10 s for release. The handler may throw only
     * IOException, so an interrupt is wrapped in one.
     */
    private void serveTrack(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(AUDIO, 0, AUDIO.length / 2);
            body.flush();
            release.await(10, TimeUnit.SECONDS);
            body.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        context.startService(new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    /** A track that was downloaded before: its file, and its item in the map. */
    private static File cached(AudioCacheMap map, String url) throws IOException {
        // Uses the path the map itself would choose for the url. mkdirs is needed because the
        // cache directory may not exist yet.
        File file = new File(map.createFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        map.setFilePath(url, file.getPath());
        // Sets the item's fields directly instead of running a download, so the test needs no
        // server round trip.
        map.setStale(url, true);
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
        return file;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * Scans the whole list so the latest match wins; returns null when no broadcast of that name
     * arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(P + "AudioCache.broadcast." + name))
                found = broadcast;
        }
        return found;
    }

    /** The states that the STATUS_CHANGE broadcasts gave the url, each once in a row. */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Only STATUS_CHANGE broadcasts for this url count. QUEUED, DOWNLOADING, DOWNLOADING,
            // DOWNLOADED yields three entries.
            String state = broadcast.getStringExtra(P + "extra.STATUS");
            if (state != null && url.equals(broadcast.getStringExtra(P + "extra.FILE"))
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(state)))
                states.add(state);
        }
        return states;
    }
}
