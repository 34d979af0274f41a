/*
 * Each test gets a fresh checker for the Audio545009 manager and drives it with intents built by
 * hand. It reads the outcome from the broadcasts the checker collected, from the manager's file
 * and from static state. The expansion test calls `Playlist.PlaylistExpander` directly, against a
 * local HTTP server that lives only inside that test.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The rules the playlist managers rest on: maximum age, bad requests, cancelling, expanding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * The checker's constructor attaches a new `ServiceDriver` and registers its own receiver, so
     * each test reads only the broadcasts of its own runs.
     */
    private PlaylistManagerCheck check() {
        return new PlaylistManagerCheck(Audio545009_PlaylistManager.class, "Audio545009",
                PlaylistManagerCheck.APP, "setLoadedPlaylist", "getLoadedPlaylist");
    }

    /**
     * Built by hand rather than through `createLoadIntent`, so the `MAX_AGE_MILLISECS` extra can
     * be added.
     */
    private Intent load(PlaylistManagerCheck check, long maxAge) {
        return check.intent("LOAD").putExtra(check.extra("FILENAME"), check.filename())
                .putExtra(check.extra("MAX_AGE_MILLISECS"), maxAge);
    }

    @Test
    public void aSavedFileLoadsOnlyWithinItsMaximumAge() throws Exception {
        PlaylistManagerCheck check = check();
        new Playlist.PlaylistLoader(check.screenPlaylist("Audio545009/playlist_4"))
                .save(check.app, check.filename());
        // Sleeping 20 ms makes the saved file older than the 10 ms limit, so the first load must
        // answer STALE. The 86400000 limit covers that age, so the second load of the same file
        // answers LOADED.
        Thread.sleep(20);
        check.run(load(check, 10L));
        check.only("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        check.run(load(check, 86400000L));
        check.only("PLAYLIST_LOADED", null);
    }

    @Test
    public void aLoadWithoutFilenameIsAnError() {
        PlaylistManagerCheck check = check();
        // The intent carries no FILENAME extra. The manager answers with an ERROR broadcast rather
        // than `PLAYLIST_NOT_LOADED`.
        check.run(check.intent("LOAD"));
        check.only("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelStopsAnExpandBeforeItSaves() {
        PlaylistManagerCheck check = check();
        // Hands the manager its static playlist, as a screen does before an expand.
        check.screenPlaylist("Audio545009/playlist_4");
        // the manager reports the cancel first (then, having no playlist, also ERROR_EXPANDING)
        Intent first = check.run(check.expandIntent("Audio545009"), check.intent("CANCEL")).get(0);
        assertEquals(check.broadcast("ERROR"), first.getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), first.getStringExtra(check.extra("STATUS")));
        for (Intent intent : check.received) {
            assertEquals(check.broadcast("ERROR"), intent.getAction());
        }
        // No file may exist, since the cancel came before the save step.
        assertFalse(check.app.getFileStreamPath(check.filename()).exists());
    }

    @Test
    public void remotePlaylistsExpandIntoTheirTracks() throws Exception {
        PlaylistManagerCheck check = check();
        // True for the Audio544921 arrays, which hold a remote playlist; false for the Audio544915
        // ones.
        assertTrue(Playlist.isExpandable(check.app, R.array.Audio544921_track_types, R.array.Audio544921_track_files));
        assertFalse(Playlist.isExpandable(check.app, R.array.Audio544915_track_types, R.array.Audio544915_track_files));

        // Port 0 lets the system choose a free port; the real one is read back once the server has
        // started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The m3u gives two entries. The relative `song.ogg` resolves against the list's URL to
        // base + "/song.ogg", and the -1 entry with an absolute URL becomes a live stream. In the
        // pls, File1=/station resolves to base + "/station", and Length1=-1 marks it live.
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:12,Song\nsong.ogg\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n");
        serve(server, "/radio.pls", "[playlist]\nFile1=/station\nTitle1=Station\nLength1=-1\nNumberOfEntries=1\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("id", "Audio544921/playlist_1").addTracks(
                    new String[]{"track1.ogg", base + "/list.m3u", base + "/radio.pls"},
                    new String[]{"Tone", "List", "Pls"}, new String[]{"a", "b", "c"},
                    new String[]{"asset", "playlist", "remote"}).build();
            // 1 asset track + 2 m3u entries + 1 pls entry = 4. The pls is expanded even though its
            // type is "remote", so item 3 carries the resolved File1 path.
            assertEquals(4, playlist.size());
            assertEquals("Audio544921/playlist_1", playlist.folder);
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals(base + "/song.ogg", playlist.getItem(1).uri);
            assertEquals("Song", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).isDownloadable());
            assertTrue(playlist.getItem(2).source.isLiveStream());
            assertEquals(base + "/station", playlist.getItem(3).uri);
            assertTrue(playlist.getItem(3).source.isLiveStream());

            // a remote playlist that cannot be read fails the expansion (ERROR_EXPANDING)
            assertNull(new Playlist.PlaylistExpander("id", "x").addTracks(new String[]{base + "/gone.m3u"},
                    null, null, new String[]{"playlist"}).build());
        } finally {
            // Stopping with delay 0 inside finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every request to this path gets status 200 with the same body. The length sent
                // in the headers is the byte count of the UTF-8 encoding.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }
}
