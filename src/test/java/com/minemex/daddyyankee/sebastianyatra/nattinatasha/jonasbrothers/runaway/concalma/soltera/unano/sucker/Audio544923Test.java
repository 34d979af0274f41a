/*
 * Runs Audio544923 under Robolectric on its own three-row playlist, with no playlist saved by the
 * test. Tests either tap a row and let ServiceDriver run AudioService, or reach Track info through
 * a row's long-press menu. For Track info they wait on the screen's trackInfoTask and then idle
 * the main looper. For live-stream cases, liveStream starts a local HttpServer and rewrites row 2
 * in place into a stream that points at it. stopServer shuts the server only when a test made one.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio544923Test {
    private ServiceDriver driver;
    private Audio544923 screen;
    private RecyclerView list;
    private HttpServer server;
    /**
     * The dialog showing while the lookup runs, kept so a test can check afterwards that it
     * closed.
     */
    private Dialog progress;

    @Before
    public void openScreen() {
        driver = ServiceDriver.attach();
        screen = Robolectric.buildActivity(Audio544923.class).setup().get();
        driver.run();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private AudioItem item(int row) {
        // Returns the adapter's own object, not a copy. rowTapPlaysTheTrack finds this very item
        // as the service's current one.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    private View row(int row) {
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Long-presses the row, picks Track info in its menu and waits for the lookup's answer. */
    private Dialog trackInfo(int row) throws Exception {
        assertTrue(row(row).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Fails early if the menu's first entry is not Track info.
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Skipped when no task was started. Otherwise it waits up to 20 seconds for the background
        // lookup to finish.
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        // Idling then runs what the finished task posted to the main thread, such as showing the
        // info dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view reads as null, so tests can assert that a field was left out.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Serves the body as /7.html on 127.0.0.1 and makes the remote row a live stream there. */
    private AudioItem liveStream(final int status, final String body) throws IOException {
        // Port 0 picks a free port, and the stream address below is built from the bound one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The status is sent as given, so a test can serve an error page such as 404.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // Row 2 is changed in place into a live stream on this server. The adapter and the screen
        // see the same object.
        AudioItem live = item(2);
        live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        live.source = AudioItem.Source.LIVE_STREAM;
        return live;
    }

    @Test
    public void showsItsPlaylist() {
        assertEquals(screen.getString(R.string.Audio544923_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Low Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A file served on this machine.",
                ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void rowTapPlaysTheTrack() {
        // Registers a 10000 ms, no-delay media info for row 2's address only, so that row can
        // prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(2).uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        row(2).performClick();
        driver.run();

        AudioService service = driver.service(AudioService.class);
        assertSame(AudioService.PlayerState.Playing, service.getPlayerState());
        assertSame(item(2), service.getCurrentItem());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
        // The page's first field shows as 7 listeners and its fifth as 5 unique. Its last field,
        // Some Song, follows the title after a blank line.
        liveStream(200, "<html><body>7,1,20,100,5,128,Some Song</body></html>");
        Dialog dialog = trackInfo(2);

        assertTrue(dialog instanceof AlertDialog);
        assertEquals("Remote Tone\n\nSome Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("7 listeners (5 unique)"));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void streamWithoutStatisticsShowsItsTitleAndIsNotAskedAgain() throws Exception {
        // A 404 whose body holds no statistics.
        AudioItem live = liveStream(404, "no such page");
        assertEquals("Remote Tone", text(trackInfo(2), R.id.title_text));
        assertEquals(live.uri, screen.lastBadHtml);

        // With the server gone a second fetch could not succeed, yet the dialog still opens with
        // the statistics line hidden.
        server.stop(0);
        Dialog again = trackInfo(2);
        assertTrue(again.isShowing());
        assertNull(text(again, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // the asset is known to the retriever by its offset in the app's package
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor descriptor, long offset) {
                return "asset@" + offset;
            }
        });
        // The descriptor, start offset and length of the asset inside the package together build
        // the key the retriever looks up.
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio544923/playlist_2/track1.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        Dialog dialog = trackInfo(0);

        // The progress dialog kept by trackInfo has closed.
        assertFalse(progress.isShowing());
        // A title tag was given, yet the dialog keeps the item's own title. The artist tag fills
        // the artist line under the screen's own heading string.
        assertEquals("Low Tone", text(dialog, R.id.title_text));
        assertEquals(screen.getString(R.string.audio544923_track_info_name), text(dialog, R.id.artist_heading));
        assertEquals("A440", text(dialog, R.id.artist_text));
        // There is no year tag, so the year line stays hidden.
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A short A tone.", text(dialog, R.id.description_text));
        assertTrue(screen.trackInfoLoaded);
    }

    @Test
    public void trackInfoWithNothingFoundShowsTheItemsOwnTitle() throws Exception {
        // Row 1 has no metadata registered, so only the item's own title and description show.
        Dialog dialog = trackInfo(1);

        assertTrue(dialog.isShowing());
        assertEquals("High Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short E tone.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoThatFailsShowsTheToast() throws Exception {
        // An address the lookup is expected to fail to open.
        item(0).uri = "missing.ogg";
        trackInfo(0);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failed lookup clears pendingItem.
        assertNull(screen.pendingItem);
    }
}
