/*
 * Shared Robolectric test body for the audio screens; each concrete subclass supplies the screen
 * class, its playlist manager, resources and autoplay behaviour. setUp makes every media source
 * report a ten-second length, maps every file descriptor to the data source "asset" and runs
 * AsyncTasks inline on the caller. It then attaches ServiceDriver, lets the subclass prepare,
 * builds and resumes the activity, and runs the driver. Helpers lay out the list, find rows, open
 * options and context menus, and read views and dialogs. Each helper that performs a user action
 * calls driver.run afterwards so the bound AudioService settles before assertions. serveLiveStream
 * adds a local HTTP server and swaps the service's playlist, so live-stream track info can be
 * fetched.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The jobs of an audio screen, run through its own code with its services driven by
 * ServiceDriver. A subclass names the screen and the facts in which the screens differ; a screen
 * whose code differs elsewhere overrides the helper that takes that step.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {
    /**
     * Prefix of the shared preferences file "PKG.AudioActivity" in which the screen keeps shuffle
     * and repeat modes.
     */
    static final String PKG = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";
    /**
     * Last comma-separated field of statsPage; the live track-info test expects the dialog title
     * to end with it.
     */
    static final String SONG = "Tuesday Song, Live";

    /** The screen under test. */
    protected abstract Class<? extends AndromoActivity> screen();

    /** Its playlist manager, which Refresh asks to expand the list. */
    protected abstract Class<? extends Service> manager();

    /** Its toolbar title. */
    protected abstract int titleRes();

    /** The string array of its tracks' titles, one row each. */
    protected abstract int trackTitlesRes();

    /** True when a fresh launch starts the first track by itself. */
    protected abstract boolean freshLaunchAutoPlays();

    /** False when Refresh cannot reach a remote playlist of the list, which then stays as it is. */
    protected boolean refreshReachesItsRemotePlaylists() {
        // When a subclass returns false, the Refresh test still checks the row count but skips the
        // check that the first row's item was replaced.
        return true;
    }

    /** Called before the screen is built, for what its playlist needs (e.g. a saved copy). */
    protected void beforeLaunch() {
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceDriver driver;
    protected ActivityController<? extends AndromoActivity> controller;
    /**
     * Reassigned by recreate(), so helpers always read the current instance rather than the one
     * built in setUp.
     */
    protected AndromoActivity activity;
    private HttpServer server;
    /** The page that serveLiveStream's server answers, and how often it was asked. */
    protected String statsPage = "<html><body>12,1,40,500,9,128," + SONG + "</body></html>";
    /**
     * Incremented by the server handler once per request for "/7.html".
     */
    protected int statsRequests;

    @Before
    public void setUp() {
        // every track is a silent ten seconds; an asset's descriptor is known as "asset"
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 10000 ms with no prepare delay, which is why the total time shows as
                // "0:10".
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor descriptor, long offset) {
                // With every descriptor named "asset", metadata registered under
                // DataSource.toDataSource("asset") is found for any asset track.
                return "asset";
            }
        });
        // the track-info and cache tasks run where they are started
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        driver = ServiceDriver.attach();
        // Runs before the activity is built so whatever the subclass prepares is in place when the
        // screen loads its playlist.
        beforeLaunch();
        // setup() takes the activity through creation to a resumed, visible state; driver.run then
        // lets the service it binds to start up.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        driver.run();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- helpers

    protected AudioService service() {
        return driver.service(AudioService.class);
    }

    protected RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480x2000 makes the RecyclerView create view holders; without
        // it findViewHolderForAdapterPosition has nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    protected View row(int index) {
        // Only rows that fit the 2000-pixel layout have holders, so an index past them gives a
        // null holder here.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        driver.run();
    }

    protected String[] trackTitles() {
        return activity.getResources().getStringArray(trackTitlesRes());
    }

    /** The options menu as the screen builds and prepares it. */
    protected Menu optionsMenu() {
        // A fresh menu is built each call so checked states come from the screen's own create and
        // prepare code, for example after a recreate.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void select(Menu menu, int id) {
        // findItem returns null for an id the screen did not add, and that null is passed straight
        // to the screen.
        activity.onOptionsItemSelected(menu.findItem(id));
        driver.run();
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    protected void pickFromRowMenu(int index, int titleRes) {
        // Entries are matched by title rather than id, using contentEquals because menu titles are
        // CharSequences.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                driver.run();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu of row " + index);
    }

    /**
     * Returns the first index whose source matches; for example indexOf(false) is the first
     * non-live track.
     */
    protected int indexOf(boolean liveStream) {
        Playlist playlist = service().getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).source.isLiveStream() == liveStream) {
                return i;
            }
        }
        throw new AssertionError("no such track");
    }

    /** The latest track-info dialog's text of the view with this id. */
    protected String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserts the latest dialog is showing, so a dialog that was dismissed fails here rather
        // than being read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Plays a row by tapping it, and lets the service prepare and start it. */
    protected void playRow(int index) {
        row(index).performClick();
        driver.run();
        // The tap must leave the service playing after driver.run; otherwise every test built on
        // playRow stops here.
        assertTrue(service().isPlaying());
    }

    /**
     * Serves a SHOUTcast statistics page on 127.0.0.1 and makes the screen's live stream point at
     * that server: the service is given a copy of the screen's playlist (same id) with the
     * stream's address changed, and the recreated screen takes it over on binding, as a screen
     * reopened from the playback notification does. Returns the live row.
     */
    protected int serveLiveStream() throws IOException {
        // The handler answers only "/7.html", sending statsPage as UTF-8 with its exact byte
        // length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statsRequests++;
                byte[] page = statsPage.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                OutputStream out = exchange.getResponseBody();
                out.write(page);
                out.close();
            }
        });
        server.start();
        Playlist shown = service().getPlaylist();
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < shown.size(); i++) {
            AudioItem item = shown.getItem(i);
            items.add(!item.source.isLiveStream() ? item : new AudioItem("http://127.0.0.1:"
                    + server.getAddress().getPort() + "/live", item.title, item.description, item.source));
        }
        Playlist served = new Playlist(items);
        // Copying id and folder makes the served list count as the screen's own playlist when the
        // recreated screen binds.
        served.id = shown.id;
        served.folder = shown.folder;
        service().setPlaylist(served);
        recreate();
        return indexOf(true);
    }

    protected void recreate() {
        // The controller yields a new activity instance, so the field is refreshed and the driver
        // run to complete binding.
        controller.recreate();
        activity = controller.get();
        driver.run();
    }

    // ---- one test per job

    @Test
    public void showsTitleAndPlaylist() {
        assertEquals(activity.getString(titleRes()), activity.getSupportActionBar().getTitle());
        String[] titles = trackTitles();
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(freshLaunchAutoPlays(), service().isPlaying());
        // Without autoplay the title view shows the no_track string instead of the first title.
        assertEquals(freshLaunchAutoPlays() ? titles[0] : activity.getString(R.string.no_track),
                text(R.id.track_title));
    }

    @Test
    public void rowTapPlaysItAndTheControlsFollow() {
        playRow(1);

        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(trackTitles()[1], text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pauseAndPlay() {
        playRow(0);

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void nextAndPrevious() {
        playRow(0);

        click(R.id.next);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(trackTitles()[1], text(R.id.track_title));

        click(R.id.prev);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals(trackTitles()[0], text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusAreKept() {
        // Mode 0 opens the file privately, the same name the screen writes to.
        SharedPreferences prefs = activity.getSharedPreferences(PKG + ".AudioActivity", 0);

        // One press of each indicator from launch gives SHUFFLE and ONE_TRACK, each confirmed by a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // A fresh options menu is built for each selection so the second one sees the state the
        // first left.
        select(optionsMenu(), R.id.shuffle_mode_off);
        select(optionsMenu(), R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // After recreate the checked menu entries must come back from the stored modes.
        recreate();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrack() {
        select(optionsMenu(), R.id.share);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Nothing has been played, yet the shared text names the first track.
        assertEquals(activity.getString(R.string.listening_to, trackTitles()[0]),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndTheSpinnerStops() {
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Kept to check by identity that Refresh replaced the first row's item.
        Object before = ((PlaylistAdapter) list().getAdapter()).getItem(0);

        // a list with nothing to expand shows no Refresh item; the action is the same
        activity.onOptionsItemSelected(refresh != null ? refresh : new RoboMenuItem(R.id.refresh));
        if (refresh != null) {
            // While the expand request is pending the entry carries an action view (the spinner);
            // after driver.run it must be cleared.
            assertNotNull(refresh.getActionView());
        }
        // peekNextStartedService inspects the EXPAND request without consuming it, before
        // driver.run handles it.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(manager().getName(), expand.getComponent().getClassName());
        assertTrue(expand.getAction().endsWith(".action.EXPAND"));
        driver.run();

        assertEquals(trackTitles().length, list().getAdapter().getItemCount());
        if (refreshReachesItsRemotePlaylists()) {
            assertNotSame(before, ((PlaylistAdapter) list().getAdapter()).getItem(0));
        }
        if (refresh != null) {
            assertNull(refresh.getActionView());
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatistics() throws IOException {
        int live = serveLiveStream();

        pickFromRowMenu(live, R.string.audio_context_menu_track_info);

        String title = infoText(R.id.title_text);
        // The title joins the row's title with the song name taken from the served page.
        assertTrue(title, title.startsWith(trackTitles()[live]) && title.endsWith(SONG));
        String statistics = infoText(R.id.shoutcast_text);
        assertTrue(statistics, statistics.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(statistics, statistics.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Tags are attached to the "asset" data source every descriptor maps to.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        pickFromRowMenu(indexOf(false), R.string.audio_context_menu_track_info);

        assertEquals("Tagged Tone", infoText(R.id.title_text));
        assertEquals("Tones", infoText(R.id.album_text));
    }

    @Test
    public void trackInfoSurvivesARotation() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        pickFromRowMenu(indexOf(false), R.string.audio_context_menu_track_info);
        String title = infoText(R.id.title_text);
        String album = infoText(R.id.album_text);

        recreate();
        // Robolectric's activity keeps showDialog's dialogs itself and does not restore them, so
        // the test re-shows the open sheet as the system's restore of managed dialogs would.
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "showingTrackInfo"));
        // Dialog id 2 is shown again by hand after the flag check, as the comment above explains.
        activity.showDialog(2);

        assertEquals(title, infoText(R.id.title_text));
        assertEquals(album, infoText(R.id.album_text));
    }

    @Test
    public void ringtoneFromTheRowMenuWithPermissionsGranted() {
        // Granting storage permission, mounting external storage and registering the "media"
        // authority let the ringtone path run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", null);
        int asset = indexOf(false);

        pickFromRowMenu(asset, R.string.audio_context_menu_ringtone);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        AudioItem item = service().getPlaylist().getItem(asset);
        // The copy is expected in the public ringtones directory under the file name of the
        // track's URI.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                new File(item.uri).getName()).exists());
    }
}
