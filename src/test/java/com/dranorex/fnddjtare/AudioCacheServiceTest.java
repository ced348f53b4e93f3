/*
 * Drives AudioCacheService under Robolectric against a loopback HTTP server that serves a
 * 20000-byte sound, a sound that stalls midway, and an HTML page. A Host object starts the
 * service's intents and records the broadcasts and started intents, which the tests then search,
 * wait for or count. The tests cover the status sequence of a download, refusals and errors,
 * cancelling running and queued downloads, deleting, and saving, loading, switching and preloading
 * cache files.
 */
package com.dranorex.fnddjtare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String BROADCAST = "com.dranorex.fnddjtare.AudioCache.broadcast.";
    private static final String EXTRA = "com.dranorex.fnddjtare.extra.";
    /**
     * All-zero content; only its length, 20000, is checked against the cached file.
     */
    private static final byte[] SOUND = new byte[20000];
    /**
     * Holds the slow handler after its first 1000 bytes; tests count it down to let that download
     * finish.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system choose a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.wav", exchange -> reply(exchange, "audio/wav", false));
        server.createContext("/slow.wav", exchange -> reply(exchange, "audio/wav", true));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", false));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Host is given the eight full action names, each made of the prefix joined to a result.
        String[] results = { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE" };
        for (int i = 0; i < results.length; i++)
            results[i] = BROADCAST + results[i];
        host = new Host(results);
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown()
    {
        // Releases any handler still waiting, so stopping the server does not leave it blocked for
        // up to 10 seconds.
        slowRelease.countDown();
        server.stop(0);
    }

    /** Sends SOUND; a slow reply stops after its first part until slowRelease. */
    private void reply(com.sun.net.httpserver.HttpExchange exchange, String type, boolean slow) throws IOException
    {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The full length is announced up front, so the client knows the total before the body
        // arrives.
        exchange.sendResponseHeaders(200, SOUND.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(SOUND, 0, 1000);
            // The flush gets the first 1000 bytes to the client, so the download can reach
            // DOWNLOADING while the slow reply waits.
            out.flush();
            if (slow)
                slowRelease.await(10, TimeUnit.SECONDS);
            out.write(SOUND, 1000, SOUND.length - 1000);
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
    }

    private List<String> statusChanges(String key)
    {
        // Keeps, in the order received, the STATUS extra of each STATUS_CHANGE broadcast whose
        // FILE extra equals key.
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts)
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE")))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    private int count(String result)
    {
        int count = 0;
        for (Intent intent : host.broadcasts)
            count += intent.getAction().equals(BROADCAST + result) ? 1 : 0;
        return count;
    }

    private void start(String action, String extra, String value)
    {
        host.start(new Intent(action).setClass(host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
    }

    @Test
    public void downloadCachesTheFileAndReportsEachStep()
    {
        String key = base + "/tone.wav";
        Intent autoplay = new Intent("com.dranorex.fnddjtare.soundboard.action.PLAY").setClass(host.app, SoundboardService.class);
        Intent download = new Intent("com.dranorex.fnddjtare.AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
        host.start(download);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");

        String path = service.getFilePath(key);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(SOUND.length, new File(path).length());
        assertTrue(service.isCached(key));
        assertNotNull(host.find(BROADCAST + "DOWNLOADING"));
        // A fresh download is expected to pass through exactly these three statuses.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(key));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Waits until the autoplay intent, given as a PendingIntent, has been started;
        // filterEquals compares action and target class, not extras.
        host.runUntil(() -> host.started.stream().anyMatch(intent -> intent.filterEquals(autoplay)));

        // A second request for a cached file still returns true, but it sends ALREADY_IN_CACHE and
        // leaves the item READY instead of downloading.
        assertTrue(service.downloadFile(key));
        assertEquals(key, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPageInPlaceOfAudioIsAnErrorAndNoNetworkRefuses()
    {
        String key = base + "/page.html";
        // The page is served as text/html; charset=utf-8, and the ERROR broadcast is expected to
        // name that type.
        assertTrue(service.download(key, false, false, null));
        assertTrue(host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
        assertFalse(service.isCached(key));

        // Removing the active network makes the system report no connection, and downloadFile is
        // then expected to refuse with false.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(base + "/tone.wav"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningAndAQueuedDownload()
    {
        String key = base + "/slow.wav", queued = base + "/tone.wav";
        service.downloadFile(key);
        // The slow download is held after 1000 bytes, so it is still running when the cancels
        // arrive.
        host.runUntil(() -> service.getItem(key).status == CacheItem.Status.DOWNLOADING);
        service.downloadFile(queued);
        service.cancelDownload(key);
        service.cancelDownload(queued);
        // Waits until four intents have been started before releasing the slow reply, so both
        // cancels are in place while the first download still runs.
        host.runUntil(() -> host.started.size() == 4);
        slowRelease.countDown();
        host.runUntil(() -> service.getItem(key).status == CacheItem.Status.CANCELLED
                && service.getItem(queued).status == CacheItem.Status.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isCached(key) || service.isCached(queued));
        // The queued file must not exist, whether it was never written or was deleted after its
        // cancel.
        assertFalse(new File(service.getFilePath(queued)).exists());
    }

    @Test
    public void aCancelThatFoundNothingLeavesTheNextDownloadAlone()
    {
        String key = base + "/tone.wav";
        // A QUEUED status with no download behind it gives the cancel nothing to stop; the next
        // download must still complete to the full 20000 bytes.
        service.setItemStatus(key, CacheItem.Status.QUEUED);
        service.cancelDownload(key);
        host.runUntil(() -> host.started.size() == 1);
        service.downloadFile(key);
        host.await(BROADCAST + "DOWNLOADED");
        assertEquals(SOUND.length, new File(service.getFilePath(key)).length());
    }

    @Test
    public void deleteRemovesACachedFile()
    {
        String key = base + "/tone.wav";
        service.downloadFile(key);
        host.await(BROADCAST + "DOWNLOADED");
        String path = service.getFilePath(key);
        start("com.dranorex.fnddjtare.AudioCache.action.DELETE", "FROM_URI", key);
        assertEquals(path, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void saveCacheWritesItAndLoadCacheBringsItsItemsBack()
    {
        // Switching to a file that does not exist yet is expected to report ERROR before the test
        // goes on.
        service.switchFile("save.cache");
        host.await(BROADCAST + "ERROR");
        service.setItemStatus("key1", CacheItem.Status.DOWNLOADED);
        service.setItemFlag("key1", true);
        // A null FILENAME saves to the current file, save.cache, as the SAVED extra shows.
        start("com.dranorex.fnddjtare.AudioCache.action.SAVE_CACHE", "FILENAME", null);
        assertEquals("save.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Changing key1 after the save shows that the load brings back the saved DOWNLOADED
        // status.
        service.setItemStatus("key1", CacheItem.Status.ERROR);
        start("com.dranorex.fnddjtare.AudioCache.action.LOAD_CACHE", "FILENAME", "save.cache");
        assertEquals("save.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("key1").status);

        // Clearing the record makes the missing-file check see only the broadcasts from this load.
        host.broadcasts.clear();
        start("com.dranorex.fnddjtare.AudioCache.action.LOAD_CACHE", "FILENAME", "missing.cache");
        host.await(BROADCAST + "ERROR");
        assertNull(host.find(BROADCAST + "LOADED"));
    }

    @Test
    public void switchFileSavesAndMovesAndPreloadMergesAndDeletes()
    {
        service.switchFile("other.cache");
        service.setItemFlag("key2", true);
        // Switching away saves other.cache with key2 and leaves key2 out of the new file's items.
        service.switchFile("first.cache");
        host.await(BROADCAST + "SAVED");
        assertFalse(service.hasItem("key2"));
        service.setItemFlag("key1", true);

        // Preloading merges other.cache into the current items and is expected to delete the file
        // afterwards; once the file is gone, a second preload starts nothing.
        service.preloadFile("other.cache");
        host.await(BROADCAST + "LOADED");
        assertTrue(service.hasItem("key1") && service.hasItem("key2"));
        host.runUntil(() -> !host.app.getFileStreamPath("other.cache").exists());

        host.started.clear();
        service.preloadFile("other.cache");
        host.runUntil(() -> true);
        assertTrue(host.started.isEmpty());
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedThere() throws IOException
    {
        String key = base + "/slow.wav";
        service.switchFile("a.cache");
        service.downloadFile(key);
        host.runUntil(() -> service.getItem(key).status == CacheItem.Status.DOWNLOADING);
        // The cache file is switched while the download is held. The finished download is still
        // expected to be recorded in a.cache rather than b.cache, and announced once.
        service.switchFile("b.cache");
        slowRelease.countDown();
        host.await(BROADCAST + "DOWNLOADED");
        host.await(BROADCAST + "SAVED");
        host.runUntil(() -> shadowOf(service).isForegroundStopped());
        assertEquals(1, count("DOWNLOADED"));
        assertFalse(service.hasItem(key));
        AudioCacheMap recorded = AudioCacheMap.readFrom(host.app, "a.cache");
        assertTrue(recorded.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(key));
    }
}
