/*
 * Plugs Audio545009 into the AudioScreenTest hooks with auto-play off, and adds two tests that
 * first swap one track's address through moveTrack. moveTrack puts a copy of the playlist into the
 * service and recreates the screen, so the tests then read that copy back from the service. The
 * stream test serves an empty page locally and checks which error codes the stats listener keeps
 * in lastBadHtml.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The audio screen jobs on Audio545009, which leaves a fresh launch stopped. */
public class Audio545009Test extends AudioScreenTest {

    @Override
    protected Class<? extends AndromoActivity> screen() {
        return Audio545009.class;
    }

    @Override
    protected Class<? extends Service> manager() {
        return Audio545009_PlaylistManager.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Audio545009_activity_title;
    }

    @Override
    protected int trackTitlesRes() {
        return R.array.Audio545009_track_titles;
    }

    @Override
    protected boolean freshLaunchAutoPlays() {
        return false;
    }

    /**
     * Gives the service a copy of the screen's playlist with one track at another address, and
     * recreates the screen, which takes that playlist over. Returns the track's row.
     */
    private int moveTrack(boolean liveStream, String uri) {
        // indexOf(liveStream) picks the row whose track is replaced.
        int index = indexOf(liveStream);
        Playlist shown = service().getPlaylist();
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < shown.size(); i++) {
            AudioItem item = shown.getItem(i);
            // Every other row keeps its own AudioItem object. Only the chosen row gets a new item
            // with the given address and the old title, description and source.
            items.add(i != index ? item : new AudioItem(uri, item.title, item.description, item.source));
        }
        Playlist moved = new Playlist(items);
        // The copy carries the shown playlist's id and folder.
        moved.id = shown.id;
        moved.folder = shown.folder;
        service().setPlaylist(moved);
        // Recreated after setPlaylist, so the new screen starts from the service's changed list.
        recreate();
        return index;
    }

    @Test
    public void streamListenerKeepsAStreamWithoutStatisticsAsBad() throws IOException {
        final int[] asked = {0};
        // Port 0 picks a free port, which the stream address below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked[0]++;
                // Status 200 with length -1 sends no body, so the page is empty. Each request is
                // counted before the reply.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            int live = moveTrack(true, uri);
            Audio545009 screen = (Audio545009) activity;

            // an empty page is no statistics page (-3): the dialog shows the title alone
            pickFromRowMenu(live, R.string.audio_context_menu_track_info);
            assertEquals(trackTitles()[live], infoText(R.id.title_text));
            assertEquals(uri, screen.lastBadHtml);

            // the kept address is not asked again
            pickFromRowMenu(live, R.string.audio_context_menu_track_info);
            // Still one request after the second pick.
            assertEquals(1, asked[0]);

            // -1 (no page) is kept too; other codes are not
            Audio545009_StatsLoadListener listener = new Audio545009_StatsLoadListener(screen, service().getPlaylist().getItem(live));
            // Code -2 leaves the kept address as it was.
            listener.onError("http://127.0.0.1:1/other", -2);
            assertEquals(uri, screen.lastBadHtml);
            listener.onError("http://127.0.0.1:1/other", -1);
            // Code -1 replaces it with the address passed to onError.
            assertEquals("http://127.0.0.1:1/other", screen.lastBadHtml);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void unreadableAssetShowsTheItemsOwnTitleAndDescription() {
        int asset = moveTrack(false, "missing.ogg");
        AudioItem item = service().getPlaylist().getItem(asset);

        pickFromRowMenu(asset, R.string.audio_context_menu_track_info);

        // Nothing could be read from the missing asset, so title and description come from the
        // item itself.
        assertEquals(item.title, infoText(R.id.title_text));
        assertEquals(item.description, infoText(R.id.description_text));
    }
}
