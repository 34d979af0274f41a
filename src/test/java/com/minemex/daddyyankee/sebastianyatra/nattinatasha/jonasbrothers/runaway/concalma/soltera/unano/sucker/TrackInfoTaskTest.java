/*
 * Tests the background tasks that fetch a stream's statistics page and read a track's tags. Each
 * test starts a task with AsyncTask's execute and blocks on get, while a Recorder collects what
 * the task calls back with. A loopback HttpServer supplies the statistics page and records the
 * request's User-Agent. Robolectric's ShadowMediaMetadataRetriever supplies the tags, keyed by
 * data source, and the @After hook stops any server that a test started.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Written by the handler on the server's thread and read by the test only after run has
     * returned.
     */
    private String userAgent;

    /** Records what a task hands over. */
    static class Recorder implements TrackLoadCallbacks.LoadListener, MetadataTask.Callback {
        final List<String> errors = new ArrayList<String>();
        LoadResult result;
        String[] tags;

        @Override
        public void onLoaded(LoadResult result) {
            this.result = result;
        }

        @Override
        public void onError(String text, int code) {
            errors.add(code + " " + text);
        }

        @Override
        public void onLoaded(String title, String album, String artist, String year) {
            // Replaces the whole array on each call, so a tag that was not found stays null in its
            // slot.
            tags = new String[]{title, album, artist, year};
        }
    }

    /** Serves the given body as /7.html of a server on 127.0.0.1 and returns a stream URL on it. */
    private String serve(final String body) throws IOException {
        // Port 0 lets the system pick a free port, which the returned URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // The URL names the stream path, not /7.html, yet only /7.html is served, so the first
        // test's figures arrive only if the task requests /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the task on AsyncTask's background thread, where it calls back, and waits for it. */
    private static void run(TrackInfoTask<String> task, String url) throws Exception {
        // get waits up to 20 s; it rethrows a task failure as ExecutionException and throws
        // TimeoutException if the task does not finish in time.
        task.execute(url);
        task.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void statisticsPageGivesTheStreamStatistics() throws Exception {
        // The title itself contains a comma, and the assertion below shows that everything after
        // the sixth comma is kept as the title.
        String url = serve("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
        Recorder r = new Recorder();
        run(new TrackLoadCallbacks(r), url);

        LoadResult result = r.result;
        assertEquals(0, r.errors.size());
        // The fields follow the page order: current listeners, status, peak, max, unique
        // listeners, bitrate.
        assertArrayEquals(new int[]{12, 1, 40, 100, 9, 128}, new int[]{result.currentListeners,
                result.status, result.peakListeners, result.maxListeners, result.uniqueListeners,
                result.bitrate});
        assertEquals("Artist - Song, Live", result.getSongTitle());
        // userAgent is passed as the failure message, so a failure shows the value that actually
        // arrived.
        assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
    }

    @Test
    public void unreadableOrUnreachablePageGivesItsCodeWithTheUrlThenTheEmptyResult() throws Exception {
        // A page without the comma figures gives code -3 with the URL as the error text. The
        // result is then the very same empty instance, which is why assertSame is used.
        String url = serve("<html><body><h1>SHOUTcast D.N.A.S. Status</h1></body></html>");
        Recorder r = new Recorder();
        run(new TrackLoadCallbacks(r), url);
        assertEquals("[-3 " + url + "]", r.errors.toString());
        assertSame(LoadResult.empty(), r.result);

        // Binding and then closing a socket leaves a port with no listener, so the connection is
        // refused and the task reports -1.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        r = new Recorder();
        run(new TrackLoadCallbacks(r), closed);
        assertEquals("[-1 " + closed + "]", r.errors.toString());
        assertSame(LoadResult.empty(), r.result);
    }

    @Test
    public void metadataTaskReadsTheTagsOrNothingFromAnUnreadableSource() throws Exception {
        // No such file exists; the shadow answers by DataSource key, so the path only has to
        // match.
        String path = "/sdcard/Music/song.mp3";
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        Recorder r = new Recorder();
        run(new MetadataTask(r), path);
        assertArrayEquals(new String[]{"Song", "Album", "Artist", "2017"}, r.tags);

        // Nothing found: the callback still comes, with no tags, and the screens show the item's name.
        String broken = "/sdcard/Music/broken.mp3";
        // Makes setting this source throw, as an unreadable file would.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("not a media file"));
        r = new Recorder();
        run(new MetadataTask(r), broken);
        // new String[4] holds four nulls: the callback still arrives, with every tag missing.
        assertArrayEquals(new String[4], r.tags);
    }

    @Test
    public void assetTaskReadsTheTagsAtTheAssetsOffsetAndClosesIt() throws Exception {
        // A 16-byte file, of which the descriptor below covers offset 4 with length 8.
        File file = File.createTempFile("track", ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[16]);
        out.close();
        // A one-element array lets the anonymous subclass record the call.
        final boolean[] closed = {false};
        // close() is recorded, not run: closing a descriptor needs java.io opened to Robolectric.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 4, 8) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The title is registered only under the (descriptor, 4, 8) source, so it is found only if
        // the task passes the asset's start offset and length rather than the whole file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 4, 8),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset song");
        Recorder r = new Recorder();
        AssetMetadataTask task = new AssetMetadataTask(r);
        task.execute(asset);
        task.get(20, TimeUnit.SECONDS);

        // Only the title was registered, so album, artist and year come back null.
        assertArrayEquals(new String[]{"Asset song", null, null, null}, r.tags);
        // Shows that the task closes the asset descriptor after reading it.
        assertTrue(closed[0]);
        file.delete();
    }
}
