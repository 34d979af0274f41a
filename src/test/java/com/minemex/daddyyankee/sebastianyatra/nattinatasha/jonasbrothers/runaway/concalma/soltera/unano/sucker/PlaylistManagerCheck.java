package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives one playlist manager through ServiceDriver as its screen does (load, expand and save,
 * load again) and collects its local broadcasts. Test helper shared by the manager tests.
 */
class PlaylistManagerCheck {
    /**
     * The app's package. A manager's intent prefix is passed in separately, because it need not
     * equal this.
     */
    static final String APP = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";

    final Application app = RuntimeEnvironment.getApplication();
    final Class<?> manager;
    final String screen;
    final String prefix;
    final String setter;
    final String getter;
    final List<Intent> received = new ArrayList<Intent>();
    private final ServiceDriver driver = ServiceDriver.attach();

    /** The manager of screen, whose intent strings begin with prefix and whose static
     *  setter/getter hold the playlist it expands and the one it loaded. */
    PlaylistManagerCheck(Class<?> manager, String screen, String prefix, String setter, String getter) {
        this.manager = manager;
        this.screen = screen;
        this.prefix = prefix;
        this.setter = setter;
        this.getter = getter;
        IntentFilter filter = new IntentFilter();
        // A broadcast that carries the default category matches only if the filter lists that
        // category. A filter's extra category never excludes an intent without one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast(b));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    String broadcast(String name) {
        // Broadcast actions include the screen name; extras use only the prefix.
        return prefix + "." + screen + ".PlaylistManager.broadcast." + name;
    }

    String extra(String name) {
        return prefix + ".PlaylistManager.extra." + name;
    }

    Intent intent(String action) {
        // The explicit component lets the driver create the manager and hand it the intent.
        return new Intent(prefix + "." + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    String filename() {
        return screen + "_playlist.json";
    }

    /** Starts the intents and runs the manager until it is done; returns the broadcasts. */
    List<Intent> run(Intent... intents) {
        // Cleared per run, so the returned list and only() see just this run's broadcasts.
        received.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        driver.run();
        // A copy, so the next run's clear does not empty a list the caller still holds.
        return new ArrayList<Intent>(received);
    }

    /** The one broadcast of the last run, checked for its action and status (null: any). */
    Intent only(String broadcast, PlaylistStatus status) {
        // Exactly one broadcast, so any extra or duplicate broadcast fails the check.
        assertEquals(1, received.size());
        Intent intent = received.get(0);
        assertEquals(broadcast(broadcast), intent.getAction());
        if (status != null) {
            assertEquals(status.name(), intent.getStringExtra(extra("STATUS")));
        }
        return intent;
    }

    /** The playlist the screen hands the manager before an expand, built as the screen does. */
    Playlist screenPlaylist(String folder) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetPath = folder;
        expander.ownerClassName = APP + "." + screen;
        Playlist playlist = expander.build();
        // The manager takes the playlist to expand from this static setter, not from the intent.
        ReflectionHelpers.callStaticMethod(manager, setter, ClassParameter.from(Playlist.class, playlist));
        return playlist;
    }

    /** EXPAND of the arrays of arraysScreen, saving to the screen's file. */
    Intent expandIntent(String arraysScreen) {
        Intent intent = intent("EXPAND");
        for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For example, arraysScreen "Audio545009" with TITLES gives
            // "Audio545009_track_titles", and TRACK_TYPES gives "Audio545009_track_types".
            // getIdentifier gives 0 for a missing array.
            String array = arraysScreen + "_track_" + ("TRACK_TYPES".equals(kind) ? "types" : kind.toLowerCase());
            intent.putExtra(extra(kind + "_RES_ID"), app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        intent.putExtra(extra("FILENAME"), filename());
        intent.putExtra(extra("SAVE_AFTER_EXPANDING"), true);
        return intent;
    }

    Playlist loaded() {
        return ReflectionHelpers.callStaticMethod(manager, getter);
    }

    /**
     * The manager's job: with no saved file a load answers NOT_LOADED (NOT_FOUND); an expand of
     * the arrays broadcasts EXPANDED, hands the expanded list to the playback service and saves
     * the file; a load then answers LOADED with the same tracks, in the screen's asset folder. A
     * file that is no saved playlist answers NOT_LOADED (ERROR_LOADING).
     */
    void checkJob(String folder, String arraysScreen) throws IOException {
        Intent load = ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, filename()));
        run(load);
        only("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        Playlist original = screenPlaylist(folder);
        // AudioService is started first so the driver creates it. The assertSame below needs the
        // manager to hand the expanded list to that same instance.
        List<Intent> out = run(new Intent(app, AudioService.class), expandIntent(arraysScreen));
        // EXPANDED must come before SAVED.
        assertEquals(broadcast("PLAYLIST_EXPANDED"), out.get(0).getAction());
        assertEquals(original.id, out.get(0).getStringExtra(extra("PLAYLIST_ID")));
        assertEquals(broadcast("PLAYLIST_SAVED"), out.get(1).getAction());
        assertTrue(app.getFileStreamPath(filename()).exists());
        Playlist expanded = loaded();
        String[] files = app.getResources().getStringArray(app.getResources()
                .getIdentifier(arraysScreen + "_track_files", "array", app.getPackageName()));
        assertEquals(files.length, expanded.size());
        // The very same object, not a copy.
        assertSame(expanded, driver.service(AudioService.class).getPlaylist());

        ReflectionHelpers.callStaticMethod(manager, setter, ClassParameter.from(Playlist.class, (Playlist) null));
        run(load);
        assertEquals(original.id, only("PLAYLIST_LOADED", null).getStringExtra(extra("PLAYLIST_ID")));
        Playlist reloaded = loaded();
        // The reload keeps the screen's own asset folder, even when the arrays came from another
        // screen.
        assertEquals(folder, reloaded.folder);
        assertEquals(expanded.size(), reloaded.size());
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(expanded.getItem(i).isSameAs(reloaded.getItem(i)));
            assertEquals(expanded.getItem(i).title, reloaded.getItem(i).title);
        }

        // Overwrites the saved file with text that does not parse as a playlist.
        OutputStream file = app.openFileOutput(filename(), Context.MODE_PRIVATE);
        file.write("not a playlist".getBytes("UTF-8"));
        file.close();
        run(load);
        only("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }
}
