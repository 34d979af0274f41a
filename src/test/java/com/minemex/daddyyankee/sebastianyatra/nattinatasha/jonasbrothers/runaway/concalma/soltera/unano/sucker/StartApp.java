/*
 * Runs the app's launcher activity under Robolectric and prints the visible views of one screen to
 * standard output. start first brings up a local HTTP server on port 8765 that answers the
 * playlists' remote addresses, then calls show and stops the server in a finally block, so the
 * port is freed even when a screen fails to open. show attaches the ServiceDriver, builds the
 * launcher activity, and optionally taps through to the named screen with open. It then runs the
 * driver and walks the content view with print.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start in its host: runs the launcher under Robolectric, opens the screen named by
 * -Dscreen (the home screen by default) and prints what it shows. Not a test: the README's start
 * command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        // The server is up before show builds any activity, so the remote addresses already answer
        // when a screen is created.
        HttpServer server = serveRemoteData();
        try {
            // With no -Dscreen, or with an empty value or "home", the launcher itself is printed.
            show(System.getProperty("screen", "home"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Serves what the playlists' remote addresses (http://localhost:8765/...) name: the live
     * stream and its statistics page, the remote playlists and the remote tracks, all with the
     * placeholder tones of the app's assets.
     */
    static HttpServer serveRemoteData() throws IOException {
        // The path is relative to the working directory, so the start command must run from the
        // module root; elsewhere this throws NoSuchFileException before anything is served.
        final byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/Audio544915/playlist_0/track1.ogg"));
        final String base = "http://localhost:8765";
        // Only these paths get a text page; every other path, including /tracks/one.ogg and
        // /tracks/two.ogg, gets the tone bytes.
        final Map<String, String> pages = new HashMap<String, String>();
        // Per the statistics test's field order, this reads as 3 current listeners, status 1, peak
        // 5, max 100, 4 unique listeners, bitrate 128, then the song title.
        pages.put("/7.html", "<html><body>3,1,5,100,4,128,Local Radio - Test Tone</body></html>");
        // An M3U list of the two remote tracks, each marked as one second long.
        pages.put("/Audio544921/playlist.m3u", "#EXTM3U\n#EXTINF:1,Remote Tone One\n" + base
                + "/tracks/one.ogg\n#EXTINF:1,Remote Tone Two\n" + base + "/tracks/two.ogg\n");
        // The same two tracks as a PLS list; NumberOfEntries matches the two File/Title pairs.
        pages.put("/Audio544928/playlist.pls", "[playlist]\nFile1=" + base + "/tracks/one.ogg\nTitle1=Remote Tone One\n"
                + "File2=" + base + "/tracks/two.ogg\nTitle2=Remote Tone Two\nNumberOfEntries=2\nVersion=2\n");
        // The port is fixed to match the playlists' addresses, so if it is already taken, create
        // throws and no screen is shown.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String page = pages.get(exchange.getRequestURI().getPath());
                // The bodies in pages are sent as text/plain; any unknown path gets the tone as
                // audio/ogg.
                byte[] body = page != null ? page.getBytes("UTF-8") : tone;
                exchange.getResponseHeaders().set("Content-Type", page != null ? "text/plain" : "audio/ogg");
                // Headers go out with the exact body length before the body is written; close then
                // ends the exchange.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void show(String screen) {
        ServiceDriver driver = ServiceDriver.attach();
        // setup takes the activity through create, start and resume, as a tap on the launcher icon
        // would.
        Activity activity = Robolectric.buildActivity(Activity000.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        if (!screen.isEmpty() && !screen.equals("home")) {
            activity = open(activity, screen);
        }
        driver.run();
        // Every screen opened here must be an AppCompatActivity with a support action bar, or this
        // line throws.
        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Starting at android.R.id.content leaves out the action bar, whose title is printed on
        // the line above.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /** Taps the home screen's row of the named screen and starts the activity it asks for. */
    static Activity open(Activity home, String screen) {
        // Position i is used both in the class array and among the list's children, so the array
        // order must match the rows.
        ListView list = (ListView) home.findViewById(R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_screen_classes);
        for (int i = 0; i < classes.length; i++) {
            // Matches on the simple class name: "Activity001" matches "….Activity001" but not
            // "….Activity0010". The first match wins.
            if (classes[i].endsWith("." + screen)) {
                // the host plays no sound: a screen that starts a track finds each a silent 10 s
                ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
                    @Override
                    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                        return new ShadowMediaPlayer.MediaInfo(10000, 0);
                    }
                });
                list.performItemClick(list.getChildAt(i), i, i);
                // The shadow records the intent instead of launching it; if the click starts
                // nothing, this is null and the next line throws.
                Intent intent = shadowOf(home).getNextStartedActivity();
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    return Robolectric.buildActivity(cls, intent).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Reached only when no class in the array ends with the screen name.
        throw new IllegalArgumentException("No screen named " + screen + " on the home screen");
    }

    /**
     * Prints depth first: a TextView, including subclasses such as Button, prints with its text,
     * and a clickable ImageView prints only its class. Other views print nothing, but their
     * children are still visited, each level indented two more spaces.
     */
    static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = idName(view);
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.isClickable()) {
            System.out.println(indent + view.getClass().getSimpleName() + name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Gives " #" plus the resource entry name, for example " #list". It returns "" when the view
     * has no id or when the id is not an app resource.
     */
    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : " #" + RuntimeEnvironment.getApplication().getResources()
                    .getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
