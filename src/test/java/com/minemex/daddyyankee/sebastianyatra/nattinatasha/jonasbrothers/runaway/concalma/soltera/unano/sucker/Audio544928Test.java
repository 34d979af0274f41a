/*
 * Plugs Audio544928 into the AudioScreenTest hooks with auto-play and remote refresh both off. In
 * beforeLaunch it starts the statistics server and saves the expanded playlist before the screen
 * exists. The tests reach Track info through the row menu and read the dialogs' text. They read
 * private screen fields such as lastBadHtml, playlist and repeatingTask through ReflectionHelpers.
 * page and requests are shared with the server's handler, so a test can swap the page and count
 * the fetches.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The audio screen jobs on Audio544928, which does not start a track on a fresh launch. Its list
 * is a remote .pls on port 8765, which tests do not serve, so the list the screen loads is the
 * copy it saves once expanded: its two tones and a station, whose statistics a server on
 * 127.0.0.1 gives. Plus its two listener classes that the track-info flow uses.
 */
public class Audio544928Test extends AudioScreenTest {
    private HttpServer stats;
    private String page;
    /**
     * Counts fetches of /7.html made by the statistics lookup.
     */
    private int requests;

    @Override
    protected Class<? extends AndromoActivity> screen() {
        return Audio544928.class;
    }

    @Override
    protected Class<? extends Service> manager() {
        return Audio544928_PlaylistManager.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Audio544928_activity_title;
    }

    @Override
    protected int trackTitlesRes() {
        return R.array.Audio544928_track_titles;
    }

    @Override
    protected boolean freshLaunchAutoPlays() {
        return false;
    }

    @Override
    protected boolean refreshReachesItsRemotePlaylists() {
        return false;
    }

    @Override
    protected void beforeLaunch() {
        // Statistics line in the same comma-separated form as the other screens' tests, ending in
        // the base class's SONG.
        page = "<html><body>12,1,40,500,9,128," + SONG + "</body></html>";
        try {
            // Port 0 lets the system choose a port, and the station address in the saved list is
            // built from the bound one.
            stats = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stats.createContext("/7.html", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    requests++;
                    byte[] body = page.getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            stats.start();
            Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio544928.class.getName(),
                    "Audio544928/playlist_3");
            // Titles and descriptions come from the app's resources, so trackTitles() matches what
            // the dialog shows. The station shares host and port with /7.html.
            saved.addTracks(new String[]{"track1.ogg", "track2.ogg",
                            "http://127.0.0.1:" + stats.getAddress().getPort() + "/live"},
                    app.getResources().getStringArray(trackTitlesRes()),
                    app.getResources().getStringArray(R.array.Audio544928_track_descriptions),
                    new String[]{"asset", "asset", "stream"});
            new Playlist.PlaylistLoader(saved.build()).save(app, "Audio544928_playlist.json");
        } catch (IOException e) {
            // beforeLaunch declares no checked exception, so a failed bind or save ends the test
            // as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopStats() {
        stats.stop(0);
    }

    /** The station already points at the server. */
    @Override
    protected int serveLiveStream() {
        return indexOf(true);
    }

    @Test
    public void streamListenerKeepsAnUnreadableStatisticsPageAndAsksNoMore() {
        page = "<html><body>Not a SHOUTcast server</body></html>";
        int live = indexOf(true);
        AudioItem station = service().getPlaylist().getItem(live);

        pickFromRowMenu(live, R.string.audio_context_menu_track_info);
        assertEquals(trackTitles()[live], infoText(R.id.title_text));
        // Read reflectively, like the other private screen fields in these tests.
        assertEquals(station.uri, ReflectionHelpers.getField(activity, "lastBadHtml"));

        // the kept address is shown at once, without asking its server again
        pickFromRowMenu(live, R.string.audio_context_menu_track_info);
        // One fetch for two Track info picks.
        assertEquals(1, requests);
        assertEquals(trackTitles()[live], infoText(R.id.title_text));

        // other codes leave it alone
        new Audio544928_StatsLoadListener((Audio544928) activity, station).onError("elsewhere", -2);
        // Code -2 leaves the kept address in place.
        assertEquals(station.uri, ReflectionHelpers.getField(activity, "lastBadHtml"));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnTitleAndAddress() {
        int asset = indexOf(false);
        // An address that cannot be opened as an asset.
        service().getPlaylist().getItem(asset).uri = "missing.ogg";

        pickFromRowMenu(asset, R.string.audio_context_menu_track_info);

        assertEquals(trackTitles()[asset], infoText(R.id.title_text));
        assertEquals("missing.ogg", infoText(R.id.description_text));
        // The album line is hidden when no tag could be read.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void anAssetLookupPendingOverARotationRunsWhileTheListStillLoads() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        final List<Runnable> held = new ArrayList<Runnable>();
        // Every AsyncTask runnable is held instead of run, so the lookup cannot finish before the
        // rotation.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        pickFromRowMenu(indexOf(false), R.string.audio_context_menu_track_info);

        // rotated before the lookup ends; the new screen's list is still being loaded when the
        // system re-shows its "getting track info" dialog
        controller.recreate();
        activity = controller.get();
        // A null playlist field shows that the new screen has not loaded its list yet.
        assertNull(ReflectionHelpers.getField(activity, "playlist"));
        // Re-shows dialog 3 the way the system does after a rotation.
        activity.showDialog(3);
        // held.size() is read on each pass, so runnables queued while earlier ones run are run as
        // well.
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
        }
        driver.run();

        // The tag's title reached the dialog of the recreated screen.
        assertEquals("Tagged Tone", infoText(R.id.title_text));
    }

    @Test
    public void thePausedTimeStopsBlinkingWhenTheScreenStopsAndBlinksAgainOnReturn() {
        playRow(0);
        click(R.id.pause);
        // The task that blinks the paused time, whose running flag is read reflectively.
        Object blink = ReflectionHelpers.getField(activity, "repeatingTask");
        assertTrue((Boolean) ReflectionHelpers.getField(blink, "running"));

        controller.pause().stop();
        // Stopping the screen halts the blinking.
        assertFalse((Boolean) ReflectionHelpers.getField(blink, "running"));

        controller.restart().resume();
        driver.run();
        // After restart, resume and a driver run, the same task blinks again.
        assertTrue((Boolean) ReflectionHelpers.getField(blink, "running"));
    }
}
