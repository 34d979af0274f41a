/*
 * Exercises AudioCacheService under Robolectric against an HttpServer on 127.0.0.1. The server
 * answers every path with 40000 zero bytes: text/html for ".html" paths and audio/mpeg for the
 * rest. It writes the first 1000 bytes at once, and paths starting with "/slow" hold the remainder
 * until the release latch opens. setUp starts the service with a START intent, takes its instance
 * from ServiceDriver and records three things: status-listener states, local broadcast suffixes
 * and each request's Accept header. Each test then drives downloads, deletes, cancels, or
 * cache-file saves and merges through intents and direct calls. It waits for the recorded lists to
 * show the expected entry.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService with its helper services, downloading from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * APP prefixes the DOWNLOAD and DELETE actions and their FROM_URI and AUTOPLAY extras. CACHE
     * prefixes the START and SAVE_CACHE actions, the FILENAME extra and the broadcast actions the
     * receiver listens for.
     */
    private static final String APP = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";
    private static final String CACHE = "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds "/slow" responses after their first 1000 bytes until counted down; tearDown counts it
     * down so a handler still waiting can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the status listener in the order the service reports states; tests compare it
     * whole, so an extra or missing state fails them.
     */
    private final List<CacheItem.CacheState> states = new ArrayList<>();
    /**
     * Holds only the text after the last '.', so "...AudioCache.broadcast.DELETED" is stored as
     * "DELETED".
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * One entry per request served, so its size is the number of downloads the service actually
     * started.
     */
    private final List<String> accepts = new ArrayList<>();
    private HttpServer server;
    private ServiceDriver driver;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the chosen one back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // getFirst yields null when the request sent no Accept header, and that null is
                // recorded like any other value.
                accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The Content-Length sent is the full 40000, so a completed download must produce
                // a 40000-byte file.
                byte[] body = new byte[40000];
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // Flushing the first 1000 bytes lets the client see data and report DOWNLOADING
                // while a "/slow" response is still held back.
                out.write(body, 0, 1000);
                out.flush();
                try {
                    if (path.startsWith("/slow")) {
                        // The wait is bounded at 10 seconds; after that the rest of the body is
                        // written even if no test released it.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, 1000, body.length - 1000);
                    out.close();
                } catch (InterruptedException | IOException e) {
                    exchange.close();
                }
            }
        });
        server.start();

        driver = ServiceDriver.attach();
        IntentFilter filter = new IntentFilter();
        // The receiver hears exactly these five broadcast suffixes; any other action the service
        // sends is not recorded.
        for (String name : new String[] {"ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + ".AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // The listener is set only after START has been run, so states reported during START
        // itself are not in the list.
        start(new Intent(CACHE + ".AudioCache.action.START", null, context, AudioCacheService.class));
        service = driver.service(AudioCacheService.class);
        service.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                states.add(status);
            }
        });
    }

    @After
    public void tearDown() {
        // Releases a "/slow" handler that is still waiting before the server is stopped without
        // delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        context.startService(intent);
        // Every start is followed by driver.run so the work the intent triggers proceeds before
        // the test checks anything.
        driver.run();
    }

    /** The intent a screen sends when the cache service is not bound. */
    private Intent action(String name, String url) {
        return new Intent(APP + ".AudioCache.action." + name, null, context, AudioCacheService.class)
                .putExtra(APP + ".extra.FROM_URI", url)
                .putExtra(APP + ".extra.AUTOPLAY", false);
    }

    private Intent saveCache(String filename) {
        return new Intent(CACHE + ".AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(CACHE + ".extra.FILENAME", filename);
    }

    /**
     * Polls up to 1000 times, sleeping 10 ms and calling driver.run each time, so it waits about
     * ten seconds before the assertion fails.
     */
    private void await(List<?> list, Object item) throws InterruptedException {
        for (int i = 0; i < 1000 && !list.contains(item); i++) {
            Thread.sleep(10);
            driver.run();
        }
        assertTrue("waited for " + item, list.contains(item));
    }

    @Test
    public void downloadsOnceThenDeletes() throws Exception {
        String url = url("/track.mp3");
        start(action("DOWNLOAD", url));
        await(states, CacheItem.CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(url));
        assertEquals(40000, file.length());
        assertTrue(service.isCached(url));
        assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING,
                CacheItem.CacheState.DOWNLOADED), states);
        assertEquals(Arrays.asList("audio/*"), accepts);

        // Downloading an already cached URL must answer with ALREADY_IN_CACHE, make no new request
        // (accepts stays at 1) and leave the foreground state stopped.
        start(action("DOWNLOAD", url));
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts);
        assertEquals(1, accepts.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        start(action("DELETE", url));
        await(broadcasts, "DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillEnds() throws Exception {
        String url = url("/track.mp3");
        start(action("DOWNLOAD", url));
        await(states, CacheItem.CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(url));

        // The delete is started before onDestroy, and the DELETED broadcast and the missing file
        // show it still completes after the service is torn down.
        service.deleteCachedFile(url);
        service.onDestroy();
        await(broadcasts, "DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void refusesUnacceptableMimeType() throws Exception {
        String url = url("/page.html");
        start(action("DOWNLOAD", url));
        // An HTML response ends in ERROR with no cached entry and no file left at the target path.
        await(states, CacheItem.CacheState.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String url = url("/slow.mp3");
        start(action("DOWNLOAD", url));
        // Order matters: wait for DOWNLOADING while the body is held, cancel, run the driver, then
        // release the server. The late bytes must not turn the cancel into DOWNLOADED or leave a
        // ".part" file.
        await(states, CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        driver.run();
        release.countDown();
        await(states, CacheItem.CacheState.CANCELLED);
        String path = service.getFilePath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(states.contains(CacheItem.CacheState.DOWNLOADED));
    }

    @Test
    public void savesAndLoadsTheCacheFile() throws Exception {
        // A pinned, downloaded entry is written to "saved.dat" so the load below can check that
        // both the flag and the state survive the round trip.
        service.setItemFlag("http://127.0.0.1/a.mp3", true);
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.DOWNLOADED);
        start(saveCache("saved.dat"));
        await(broadcasts, "SAVED");

        AudioCacheService.registerCache("saved.dat", null);
        service.setCurrentFile("saved.dat");
        // Right after switching files the entry is not yet tracked; it appears only once the
        // LOADED broadcast has arrived.
        assertFalse(service.isTracked("http://127.0.0.1/a.mp3"));
        await(broadcasts, "LOADED");
        CacheItem item = service.getItem("http://127.0.0.1/a.mp3");
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileInOnce() throws Exception {
        service.setItemFlag("http://127.0.0.1/old.mp3", true);
        // The old entry is saved under the old file name, then the current file is switched and a
        // new QUEUED entry added. The old entry is therefore absent before the merge.
        start(saveCache("Audio544915_cache.dat"));
        await(broadcasts, "SAVED");
        service.setCurrentFile("audio_cache.dat");
        driver.run();
        service.setItemStatus("http://127.0.0.1/new.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(service.isTracked("http://127.0.0.1/old.mp3"));

        service.mergeAndDelete("Audio544915_cache.dat");
        await(broadcasts, "LOADED");
        File old = context.getFileStreamPath("Audio544915_cache.dat");
        // The old file is deleted some time after LOADED, so it is polled the same way await
        // polls, for about ten seconds.
        for (int i = 0; i < 1000 && old.exists(); i++) {
            Thread.sleep(10);
            driver.run();
        }
        assertFalse(old.exists());
        assertTrue(service.isCached("http://127.0.0.1/old.mp3"));
        assertTrue(service.isTracked("http://127.0.0.1/new.mp3"));

        // Merging a file that no longer exists must not start the service again.
        service.mergeAndDelete("Audio544915_cache.dat");
        assertNull(shadowOf(context).peekNextStartedService());
    }
}
