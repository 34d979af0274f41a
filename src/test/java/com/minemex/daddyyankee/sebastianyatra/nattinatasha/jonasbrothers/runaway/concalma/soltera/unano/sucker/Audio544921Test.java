/*
 * Runs Audio544921 under Robolectric on a playlist saved before launch, which mixes two assets, a
 * live stream whose statistics page a local HttpServer serves, and a missing asset. Each test
 * opens the screen and then does one of two things. It either taps a row and lets ServiceDriver
 * run the AudioService, or it long-presses a row, picks Track info and waits for the lookup before
 * reading the dialog's text views. statisticsPage and pageRequests are shared with the server's
 * handler, so a test can change the page and count how often it is fetched.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The Audio544921 screen: its list, a row tap playing through AudioService, and Track info for a
 * live stream, an asset with tags, one without, and a lookup that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio544921Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Default statistics line of comma-separated fields. Its first field shows up as 12 listeners,
     * its fifth as 9 unique, and its last as the song line in liveStreamShowsItsStatistics.
     */
    private String statisticsPage = "12,1,40,100,9,128,Artist - Song";
    /**
     * Incremented by the handler on each fetch of /7.html, so a test can show that a page was not
     * asked for again.
     */
    private int pageRequests;
    private String streamUrl;
    private ServiceDriver driver;
    private Audio544921 screen;

    /**
     * Opens the screen on its saved playlist: its two assets, a live stream whose statistics page
     * this test serves on 127.0.0.1, and an asset that is missing.
     */
    @Before
    public void openScreen() throws IOException {
        // Port 0 lets the system choose a free port, and streamUrl reads the bound port back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /7.html on the stream's host and port is the page from which the stream lookup gets its
        // statistics in these tests.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                pageRequests++;
                byte[] bytes = statisticsPage.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetPath = "Audio544921/playlist_1";
        expander.ownerClassName = Audio544921.class.getName();
        // Rows 0 to 3 in this order. The descriptions array is all null, and the last row is the
        // asset whose lookup failedLookupShowsTheToast expects to fail.
        expander.addTracks(new String[] {"track1.ogg", "track2.ogg", streamUrl, "missing.ogg"},
                new String[] {"First Tone", "Second Tone", "Radio", "Missing"}, new String[4],
                new String[] {"asset", "asset", "stream", "asset"});
        // Saved under the name the screen opens its playlist from, before the screen is built, so
        // it starts on these four rows.
        new Playlist.PlaylistLoader(expander.build()).save(app, "Audio544921_playlist.json");

        driver = ServiceDriver.attach();
        screen = Robolectric.buildActivity(Audio544921.class).setup().get();
        driver.run();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so its port is released when the test ends.
        server.stop(0);
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Robolectric does not lay the list out by itself, and without measure and layout
        // findViewByPosition finds no child.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Long-presses the row and picks Track info, its menu's one entry; returns the dialog up once
     * the lookup has removed dialog 3 (Robolectric's removeDialog forgets it without closing it).
     */
    private Dialog trackInfo(int position) throws InterruptedException {
        assertTrue(row(position).performLongClick());
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Polls up to 400 times at 50 ms, about 20 seconds in all. Each round idles the main
        // looper so the lookup's result can reach the screen and remove dialog 3.
        for (int i = 0; i < 400 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(screen).getDialogById(3));
        // This is an AlertDialog when info was found. When the lookup failed, the ProgressDialog
        // is still the latest, as failedLookupShowsTheToast checks.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as null, so tests can assert that a field was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheSavedPlaylist() {
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Second Tone", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(app.getString(R.string.Audio544921_activity_title), screen.getSupportActionBar().getTitle());
    }

    @Test
    public void rowTapPlaysItsTrack() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports a 10000 ms duration and no preparation delay, so the
                // player can prepare and start whichever row is tapped.
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        assertTrue(row(1).performClick());
        driver.run();
        AudioService service = driver.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Second Tone", service.getCurrentItem().title);
    }

    @Test
    public void liveStreamShowsItsStatistics() throws Exception {
        Dialog dialog = trackInfo(2);
        assertTrue(dialog instanceof AlertDialog);
        // The item's own title, a blank line, then the song from the last field of the page.
        assertEquals("Radio\n\nArtist - Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online\n12 listeners (9 unique)"));
        assertEquals(streamUrl, text(dialog, R.id.description_text));
        // The artist line stays hidden for a stream.
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void streamWithoutStatisticsShowsItsTitleAndIsNotAskedAgain() throws Exception {
        // An HTML page with no statistics fields in it.
        statisticsPage = "<html><body>SHOUTcast</body></html>";
        assertEquals("Radio", text(trackInfo(2), R.id.title_text));
        assertEquals(streamUrl, screen.lastBadHtml);
        // Dismissed so that the next latest dialog is the one the second Track info opens.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Radio", text(trackInfo(2), R.id.title_text));
        // Only the first Track info fetched the page.
        assertEquals(1, pageRequests);
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor descriptor, long offset) {
                // Every file descriptor maps to the key "asset", so the metadata added below
                // matches whichever asset the retriever opens.
                return "asset";
            }
        });
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Dialog dialog = trackInfo(0);
        assertEquals("First Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        // No description was given, so the description line shows the item's address.
        assertEquals("track1.ogg", text(dialog, R.id.description_text));
    }

    @Test
    public void assetWithoutTagsShowsItsOwnTitle() throws Exception {
        // No metadata is registered here, so the dialog falls back on the item's own title.
        Dialog dialog = trackInfo(1);
        assertEquals("Second Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("track2.ogg", text(dialog, R.id.description_text));
    }

    @Test
    public void failedLookupShowsTheToast() throws Exception {
        assertTrue(trackInfo(3) instanceof ProgressDialog);
        // The failed lookup opens no info dialog, and its result is this toast.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
