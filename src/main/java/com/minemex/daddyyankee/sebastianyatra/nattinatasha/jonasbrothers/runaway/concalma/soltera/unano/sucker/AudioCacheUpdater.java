package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED): the
 * track KEY gets the downloaded file PATH and is marked downloaded and kept, in the map registered
 * under AUDIO_CACHE_FILENAME or else in the file read anew, and the file is saved. It answers
 * SAVED, CANCELLED or ERROR with the extras it was given. It runs as a foreground service, as it
 * is started as one.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX =
            "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + ".extra.KEY";
    private static final String EXTRA_PATH = PREFIX + ".extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service like the saver, so it shows the same notification first.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions get no reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // With no registered map, the file is read into a new map; a missing file starts an
            // empty one.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    AudioCacheLoader.read(map, file);
                }
            }
            // Checked after loading and before any change, so a stopped update leaves the file as
            // it was.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Only the file's name is kept, as records hold names inside the media folder.
                map.setPartialPath(key, new File(path).getName());
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Saved through the saver's temp-file-and-rename write.
                AudioCacheSaver.write(map, file);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + ".AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries all the request's extras, so the receiver gets back the file name, key
        // and path.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
