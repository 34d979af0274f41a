/*
 * Starts `SetRingtoneService` through `ServiceDriver` with an `AudioItem`, a folder and a ringtone
 * type, as the screens do. It then checks three things: the local broadcasts the service sends,
 * the copy it writes under public external storage, and the media-store inserts and default sounds
 * that Robolectric's content resolver records. A local HTTP server supplies the remote track for
 * the success case; the error case uses an asset item that cannot be read.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService";
    /**
     * Bytes served as the remote track; each copy on disk is compared with them byte for byte.
     */
    private static final byte[] TRACK = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order. The first test reads entry i after run i, so each run must add
     * exactly one broadcast.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private HttpServer server;

    @Before
    public void listen() {
        // Robolectric's FakeMediaProvider acts as the media store does for apps that target Q or
        // later, which may not write the _data column. This app targets 27 and registers its
        // copies by path, as the media store lets it; without the fake, Robolectric's content
        // resolver records the insert and answers with the new row's uri.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(PREFIX + ".RINGTONE_SET");
        filter.addAction(PREFIX + ".ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // The server stays null in the test that never serves a track, so this check skips
        // stopping it there.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the track at /tracks/song.mp3 on 127.0.0.1 and returns its URL. */
    private String serveTrack() throws IOException {
        // Port 0 lets the system pick a free port; the URL below is built from the port read back
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracks/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, TRACK.length);
                OutputStream out = exchange.getResponseBody();
                out.write(TRACK);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/song.mp3";
    }

    /** Starts the service as the screens do and lets it finish. */
    private void setSound(AudioItem item, String folder, int type) {
        // A new driver has an empty service map, so each call builds a fresh `SetRingtoneService`
        // rather than reusing the one from an earlier call.
        ServiceDriver driver = ServiceDriver.attach();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + ".AUDIO_ITEM", item);
        intent.putExtra(PREFIX + ".AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + ".RINGTONE_TYPE", type);
        app.startService(intent);
        // Returns only once started intents and the IntentService workers are done, so the
        // assertions can follow directly.
        driver.run();
    }

    @Test
    public void eachTypeBecomesTheDefaultOfThatTypeWithTheCopiedTrack() throws Exception {
        // One remote item serves all three types; each copy is checked under `song.mp3`, the last
        // segment of the served URL.
        AudioItem item = new AudioItem(serveTrack(), "Song", "", AudioItem.Source.REMOTE_FILE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());

        // The three arrays line up by index: type i must copy into dirs[i] and set only flags[i].
        // The resolver's insert list grows across iterations, so insert i belongs to run i.
        for (int i = 0; i < types.length; i++) {
            setSound(item, "Audio544915/playlist_0", types[i]);

            assertEquals(PREFIX + ".RINGTONE_SET", broadcasts.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "song.mp3");
            assertArrayEquals(TRACK, Files.readAllBytes(copy.toPath()));
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(i);
            ContentValues values = insert.getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Song", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // For example, with i = 1 (notification), `IS_NOTIFICATION` must be true while
            // `IS_RINGTONE` and `IS_ALARM` are false.
            for (int j = 0; j < flags.length; j++) {
                assertEquals(i == j, values.getAsBoolean(flags[j]));
            }
            assertEquals(false, values.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
            // The default for this type must be a child of the uri the insert went to: that uri,
            // then "/", then more.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertTrue(sound + " in " + insert.getUri(),
                    sound.toString().startsWith(insert.getUri() + "/"));
        }
        // Each type keeps its own default.
        assertEquals(3, new HashSet<Uri>(Arrays.asList(
                RingtoneManager.getActualDefaultRingtoneUri(app, types[0]),
                RingtoneManager.getActualDefaultRingtoneUri(app, types[1]),
                RingtoneManager.getActualDefaultRingtoneUri(app, types[2]))).size());
    }

    @Test
    public void aTrackThatCannotBeReadEndsInError() {
        // `missing.mp3` is an asset item that cannot be read, so the service must fail before it
        // registers anything.
        setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET),
                "Audio544915/playlist_0", RingtoneManager.TYPE_RINGTONE);

        // ERROR is the only broadcast, and `RINGTONE_SET` is never sent.
        assertEquals(Arrays.asList(PREFIX + ".ERROR"), broadcasts);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        // With no insert made, no ringtone default has been set, so the lookup gives null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
