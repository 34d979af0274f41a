package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the AudioCacheMap that AudioCacheService registered under a file name into that file of
 * the app's files folder, and answers SAVED, CANCELLED or ERROR with the file's name. It runs as a
 * foreground service, as it is started as one.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX =
            "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";
    private static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is started as a foreground one, so its notification goes up before the
        // intent is queued.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification the cache file writers show while they run. */
    static android.app.Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map to a temporary file that then replaces the cache file. */
    static void write(AudioCacheMap map, File file) throws IOException {
        // For "cache.dat" the data goes to "cache.dat.tmp" first.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            map.writeTo(out);
        } finally {
            // The stream is closed even when writing fails.
            out.close();
        }
        // When the rename fails, the temp file is deleted and the old cache file stays unchanged.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + file);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A file name with no registered map answers ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                // Checked only before writing; once the write begins it runs to its end.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    write(map, getFileStreamPath(filename));
                    result = "SAVED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(PREFIX + ".AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
