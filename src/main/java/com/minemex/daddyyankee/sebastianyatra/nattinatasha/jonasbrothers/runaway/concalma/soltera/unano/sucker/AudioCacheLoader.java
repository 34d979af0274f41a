package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a cache file of the app's files folder into a new AudioCacheMap, registers the map with
 * AudioCacheService under the file's name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * with the file's name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX =
            "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";
    private static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + ".extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the records of a cache file into the map. */
    static void read(AudioCacheMap map, File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            map.readFrom(in);
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // A fresh map is filled, so a failed or cancelled read never touches a registered map.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                read(map, file);
                // Checked only once the whole file is read; a stop during the read still ends as
                // CANCELLED and nothing is registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // The result is the action's last part, e.g. "...AudioCacheLoader.broadcast.LOADED".
        Intent reply = new Intent(PREFIX + ".AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
