/*
 * Keeps one in-memory AudioCacheMap for the current cache filename. Loading, saving, downloading
 * and background updates are handed to separate services, and their results come back as local
 * broadcasts to four inner receivers. Those receivers and the public methods share several fields:
 * the filenames being loaded, saved or queued, the change and save timestamps, the set of pending
 * downloads and a foreground counter. Each download that startDownload starts takes a foreground
 * slot. The receivers give slots back, and when the last one is returned the service saves if
 * anything changed and leaves the foreground. A static registry maps filenames to cache maps so
 * the loader and saver services can find the same map objects by name.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this service in two ways: they bind to it through onBind and call the
 * AudioCacheApi methods directly, or they send action intents that onStartCommand handles.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose map is held in cache; an empty string means no file has been
     * chosen. The receivers compare incoming filenames against it to decide whether a result
     * concerns the current cache.
     */
    private String currentFilename = "";
    /**
     * A filename whose load the saver receiver starts once the running save ends, whatever the
     * outcome. It is cleared when that load starts or when a LOADED result for the same name
     * arrives.
     */
    private String queuedLoadFilename = "";
    /**
     * File the saver service is writing right now. startSaver will not start a second save of the
     * same name while this matches. It starts as null and becomes "" in onCreate, and the saver
     * receiver resets it to "" on every outcome.
     */
    private String savingFilename;
    /**
     * File the loader service is reading right now. loadCache skips a repeat request for the same
     * name, and the loader receiver only reacts to CANCELLED, FILE_NOT_FOUND and ERROR when their
     * filename matches it.
     */
    private String loadingFilename;

    /**
     * hasUnsavedChanges compares these two timestamps. For example, a change at 1000 ms and a save
     * at 900 ms leave unsaved work; after a SAVED result stamped at 1200 ms nothing is pending
     * until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URIs whose downloads hold a foreground slot. The set is created lazily and set back to null
     * whenever it becomes empty, so every read goes through isPendingDownload, which accepts null.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles loader results, which come in two kinds: an ordinary load that installs the file as
     * the current cache, and a merge-and-delete load that folds another file into the current
     * cache and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheLoader.broadcast.LOADED".equals( action )) {
                String filename = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME");
                // A missing or empty filename cannot be matched to any request, so the result is
                // ignored.
                if (filename != null) {
                    if (filename.length() > 0) {
                        // An ordinary load whose file is no longer current is dropped. This way a
                        // quick switch between files never installs a stale map.
                        if (!intent.getBooleanExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.MERGE_AND_DELETE",
                                false)) {
                            // Switch cache if filename is still the current one
                            if (filename.equals(currentFilename)) {
                                // switchCache finds the map the loader registered and merges
                                // the in-memory cache into it, so items added while loading are
                                // kept.
                                switchCache( filename, true );
                                // This file's queued load is now done, so the saver receiver must
                                // not start it again.
                                if (filename.equals(queuedLoadFilename)) {
                                    queuedLoadFilename = "";
                                }

                                // Stamping a change makes hasUnsavedChanges true, so entries
                                // merged from memory reach disk at the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded( filename );

                                // Clearing the loading name lets a later loadCache request the
                                // same file again.
                                loadingFilename = "";
                            }
                        } else {
                            // Set only when a merge actually happened, so LOADED is broadcast just
                            // in that case.
                            boolean loaded = false;
                            // Merge & delete if done in background with non-current cache
                            if (filename.length() > 0) {
                                // Merge & delete only if the loaded file is not the current cache
                                if (!filename.equals( currentFilename )) {
                                    // The loader registers the map it read under the old filename;
                                    // if no map is found there, nothing is merged and nothing is
                                    // broadcast.
                                    AudioCacheMap loadedCache = getCache( filename );
                                    if (loadedCache != null) {
                                        // Listeners are reattached so that deletions and status
                                        // changes in the adopted map turn into this service's
                                        // broadcasts.
                                        loadedCache.deleteListener = deleteListener;
                                        loadedCache.statusListener = statusChangeListener;

                                        // Do not merge when updating the current cache (which should
                                        // be the loaded cache)
                                        if (loadedCache != cache) {
                                            if (cache != null) {
                                                // Entries of the in-memory cache are merged into the
                                                // loaded map, and that map then becomes the current
                                                // cache.
                                                loadedCache.merge( cache );
                                            }
                                        }

                                        cache = loadedCache;

                                        // Register the merged cache under the current filename
                                        registerCache( currentFilename, cache );

                                        // getFileStreamPath resolves the name inside the app's
                                        // private files directory, which is where this service
                                        // expects its cache files.
                                        File fileToDelete = getFileStreamPath( filename );
                                        String pathToDelete = fileToDelete.getAbsolutePath();

                                        // Delete old file
                                        if (fileToDelete.exists()) {
                                            // Deletion runs as a FileDeleteTask; its result is not
                                            // used, because the merged data already lives in the
                                            // current map.
                                            new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean success) {
                                                    // Nothing to do once the merged file is deleted
                                                }
                                            } ).execute( pathToDelete );
                                        }

                                        // Recording the file as not found makes mergeAndDelete
                                        // skip this name from now on, since the file is being
                                        // deleted.
                                        markNotFound(AudioCacheService.this, filename);

                                        if (filename.length() > 0 && cacheMaps != null)
                                        {
                                            // The old name is dropped from the registry, so the
                                            // merged map can only be reached through the current
                                            // filename.
                                            cacheMaps.remove(filename);
                                        }

                                        loaded = true;
                                    }
                                }
                            }
                            if (loaded) {
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheLoader.broadcast.CANCELLED".equals( action)) {
                String filename = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME" );
                if (filename != null) {
                    // Only the cancellation of the load this service started is reported; a late
                    // cancel for another name is ignored.
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled( filename );
                        loadingFilename = "";
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action)) {
                String filename = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME" );

                // For a merge-and-delete load, a missing file is only recorded so that later
                // mergeAndDelete calls skip it; no error is broadcast. markNotFound ignores a null
                // filename.
                if (intent.getBooleanExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.MERGE_AND_DELETE", false )) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            // An ordinary load whose file is missing is reported as a general
                            // error with an empty FILE extra.
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheLoader.broadcast.ERROR".equals( action )) {
                String filename = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME" );
                // Errors in merge-and-delete loads are dropped silently; only the ordinary load
                // being tracked produces an error broadcast.
                if (!intent.getBooleanExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.MERGE_AND_DELETE", false )) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onCreate creates
     * and registers it, and onDestroy unregisters it and sets it to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles saver results. Each of the three outcomes frees the saver slot and then starts any
     * queued load, so a queued load runs only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheSaver.broadcast.SAVED".equals( action )) {
                String filename = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Only SAVED moves lastSaveTime forward. CANCELLED and ERROR leave
                        // hasUnsavedChanges true, so the next saveIfChanged tries again.
                        lastSaveTime = System.currentTimeMillis();
                        broadcastSaved(filename);
                        savingFilename = "";
                        if (queuedLoadFilename != null) {
                            if (queuedLoadFilename.length() > 0) {
                                // loadCache clears the queue itself when the names match; the
                                // extra clear here also covers a load that loadCache skipped
                                // because the same file was already loading.
                                loadCache(queuedLoadFilename);
                                queuedLoadFilename = "";
                            }
                        }
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheSaver.broadcast.CANCELLED".equals( action)) {
                String filename = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME" );
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled( filename );
                        savingFilename = "";
                        if (queuedLoadFilename != null) {
                            if (queuedLoadFilename.length() > 0) {
                                loadCache(queuedLoadFilename);
                                queuedLoadFilename = "";
                            }
                        }
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheSaver.broadcast.ERROR".equals( action )) {
                String filename = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME" );
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (queuedLoadFilename != null) {
                            if (queuedLoadFilename.length() > 0) {
                                loadCache(queuedLoadFilename);
                                queuedLoadFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts to record a
     * finished download in a cache file that is not current. A foreground slot is given back only
     * for keys still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheUpdater.broadcast.SAVED".equals( action )) {
                String key = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        String path = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PATH" );

                        // Play when downloaded if requested in download method
                        if (intent.getBooleanExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY", false)) {
                            // The play request is sent whether or not the key is pending; a
                            // PendingIntent that was cancelled meanwhile is skipped without error.
                            PendingIntent playIntent =
                                    intent.getParcelableExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY_INTENT" );
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // A pending key is removed before the broadcast, so listeners that query
                        // isPendingDownload see it as finished.
                        if (isPendingDownload( key )) {
                            pendingDownloads.remove( key );
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;

                            broadcastDownloaded( key, path );

                            // The comparison uses the value before the decrement. With two
                            // downloads the count is 2: the first finish tests 2 <= 1, which is
                            // false, and leaves 1; the second tests 1 <= 1, which is true, so the
                            // count is set to 0, the cache is saved if changed and the foreground
                            // ends. A count that is already 0 is held at 0 instead of going to -1.
                            if (foregroundCount-- <= 1) {
                                foregroundCount = 0;
                                saveIfChanged();
                                // Passing true also removes the download notification that was
                                // shown in the foreground.
                                stopForeground( true );
                            }
                        } else {
                            // A key that holds no slot is still reported, so listeners learn of
                            // background updates too.
                            broadcastDownloaded(key, path);
                        }
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheUpdater.broadcast.CANCELLED".equals( action)) {
                String key = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.KEY" );
                if (key != null) {
                    if (key.length() > 0) {
                        // Cancelling or failing an update only gives back a slot; nothing is
                        // broadcast for these outcomes.
                        if (isPendingDownload( key )) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove( key );
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (foregroundCount-- <= 1) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheUpdater.broadcast.ERROR".equals( action )) {
                String key = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.KEY" );
                if (key != null) {
                    if (key.length() > 0) {
                        if (isPendingDownload( key )) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove( key );
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            if (foregroundCount-- <= 1) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles every FileDownloader event. is_current tells whether the download was started under
     * the current cache file; events for other files are still applied when the current map tracks
     * the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // startDownload fills this extra with currentFilename as it was when the download
            // started, so a later file switch makes the event non-current.
            String filename = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUDIO_CACHE_FILENAME");
            boolean is_current = false;
            if (filename != null) {
                if (filename.equals(currentFilename)) {
                    is_current = true;
                }
            }

            if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.DOWNLOADING".equals( action)) {
                String fromUri = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // cache is used here without a null check, so this receiver relies on
                        // staying registered only while cache is set, which onDestroy keeps by
                        // unregistering first.
                        if (is_current || cache.isTracked(fromUri)) {
                            String path = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TO_PATH" );
                            cache.setStatus( fromUri, CacheItem.CacheState.DOWNLOADING );

                            // Marking the URI pending ensures that its completion gives back a
                            // foreground slot. startDownload has usually added it already, and the
                            // ArraySet ignores the duplicate.
                            addPendingDownload( fromUri );

                            broadcastDownloading( fromUri, path );
                        }
                    }
                }
            }

            if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.DOWNLOADED".equals( action )) {
                String fromUri = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (is_current || cache.isTracked(fromUri)) {
                            String path = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TO_PATH" );
                            // The flag is set true on download here and set false by
                            // deleteCachedFile once the file is gone.
                            cache.setFlag( fromUri, true );
                            cache.setStatus( fromUri, CacheItem.CacheState.DOWNLOADED );

                            // Play when downloaded if requested in download method
                            if (intent.getBooleanExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY", false)) {
                                PendingIntent playIntent =
                                        intent.getParcelableExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY_INTENT" );
                                if (playIntent != null) {
                                    try {
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        // ignore
                                    }
                                }
                            }

                            // This must be captured before the removal below, because
                            // isPendingDownload turns false once the URI leaves the set.
                            boolean holdsForegroundSlot = is_current || isPendingDownload(fromUri);

                            if (pendingDownloads != null) {
                                pendingDownloads.remove( fromUri );
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            broadcastDownloaded( fromUri, path );

                            if (holdsForegroundSlot) {
                                if (foregroundCount-- <= 1) {
                                    foregroundCount = 0;
                                    saveIfChanged();
                                    stopForeground( true );
                                }
                            }
                        }

                        // A download started under another cache file is handed to
                        // AudioCacheUpdater together with that file's name, so that file records
                        // it. This runs even when the block above has already updated the current
                        // map for a tracked URI.
                        if (!is_current)
                        {
                            // Update background cache
                            String path = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TO_PATH" );
                            // All three values are required; without the filename, the key or the
                            // path the updater could not place the item, so nothing is started.
                            if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty() )
                            {
                                Intent updaterIntent = new Intent( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class );

                                // All downloader extras are copied first, such as the autoplay
                                // ones, and then the filename, key and path are set explicitly
                                // under the names the updater reads.
                                if (intent != null)
                                    updaterIntent.putExtras( intent.getExtras() );
                                updaterIntent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUDIO_CACHE_FILENAME", filename );
                                updaterIntent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.KEY", fromUri );
                                updaterIntent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PATH", path );
                                // ContextCompat calls startForegroundService on API 26 and above
                                // and falls back to startService on older versions.
                                ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
                            }
                        }
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.PROGRESS".equals( action)) {
                String fromUri = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (is_current || cache.isTracked(fromUri)) {
                            // Missing byte counts default to 0.
                            long progress_bytes =
                                    intent.getLongExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PROGRESS_BYTES", 0);
                            long total_bytes =
                                    intent.getLongExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TOTAL_BYTES", 0 );
                            String path = intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TO_PATH" );

                            // The title is the last path segment: "/music/song.mp3" gives
                            // "song.mp3". A path using only backslashes is split on those instead,
                            // a path with no separator is used whole, and a null path gives an
                            // empty title.
                            String title = "";
                            if (path != null) {
                                int slash = path.lastIndexOf('/');
                                if (slash < 0)
                                    slash = path.lastIndexOf( '\\' );
                                if (slash >= 0)
                                    title = path.substring( slash + 1 );
                                else
                                    title = path;
                            }

                            // The builder is shared, so the text and progress set here stay on it
                            // until changed; startDownload resets the text to "" before showing it
                            // again.
                            Notification notification = getNotificationBuilder()
                                    .setContentText( title )
                                    .setProgress((int)total_bytes, (int)progress_bytes,false)
                                    .build();

                            // This uses the same id as startForeground, so the foreground
                            // notification is updated in place instead of a second one being
                            // posted.
                            notificationManager.notify( R.id.audio_download_notification,
                                    notification );
                        }
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.CANCELLED".equals( action)) {
                String fromUri = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (is_current || cache.isTracked(fromUri)) {
                            cache.setStatus( fromUri, CacheItem.CacheState.CANCELLED );

                            // A slot is given back only when the download belongs to the current
                            // file or is pending, which matches how slots are taken.
                            if (is_current || isPendingDownload(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove( fromUri );
                                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                                }

                                if (foregroundCount-- <= 1) {
                                    foregroundCount = 0;
                                    saveIfChanged();
                                    stopForeground( true );
                                }
                            }
                        }
                    }
                }
            } else if ("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.ERROR".equals( action )) {
                String fromUri = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (is_current || cache.isTracked(fromUri)) {
                            cache.setStatus( fromUri, CacheItem.CacheState.ERROR );

                            String errorMessage =
                                    intent.getStringExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.ERROR_MESSAGE" );
                            // A non-empty message goes out in the ERROR_MESSAGE extra. A null or
                            // empty message falls back to the form with an empty FILE extra.
                            if (errorMessage != null) {
                                if (errorMessage.length() > 0) {
                                    broadcastError( errorMessage );
                                } else {
                                    broadcastError();
                                }
                            } else {
                                broadcastError();
                            }
                            if (is_current || isPendingDownload(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove( fromUri );
                                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                                }

                                if (foregroundCount-- <= 1) {
                                    foregroundCount = 0;
                                    saveIfChanged();
                                    stopForeground( true );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; every broadcast method depends on it, so broadcasts sent before onCreate
     * would fail.
     */
    private LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and shared by every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads that hold the foreground notification. startForegroundNotification
     * raises it, the receivers lower it, and it is clamped at 0.
     */
    private int foregroundCount;

    /**
     * Every map this service creates receives this value as its first constructor argument.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Turns file deletions reported by a map into DELETED broadcasts, or into ERROR broadcasts
     * whose message is R.string.unable_to_delete_file formatted with the path. Java runs field
     * initializers in the order they are written, so this listener already exists when the cache
     * field below is built with it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted( fromUri, toPath );
            } else {
                broadcastErrorMessage( fromUri,
                        getString(R.string.unable_to_delete_file, toPath) );
            }
        }
    };

    /**
     * Built together with the service object, before onCreate runs; onCreate then attaches
     * statusChangeListener, since that field is declared later and is still null at this point.
     */
    private AudioCacheMap cache = new AudioCacheMap( getDefaultCacheSize(), deleteListener );

    /**
     * A single outside listener; setStatusListener replaces it rather than adding another.
     */
    private StatusListener statusListener;

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Attached to every map the service adopts. It stamps the change time so that saveIfChanged
     * sees unsaved work, broadcasts the change, and then forwards it to the outside listener, if
     * one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged( String fromUri, CacheItem.CacheState status ) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange( fromUri, status );

            if (statusListener != null) {
                statusListener.onStatusChanged( fromUri, status );
            }
        }
    };

    /**
     * Static, so every component in the process sees the same maps by filename; the loader and
     * saver services use it to exchange maps with this service. A ConcurrentHashMap does not
     * accept null keys or values, which is why a null cache removes the entry instead of storing
     * it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty key is ignored. A null cache removes the entry; any other cache replaces the
     * entry under that key.
     */
    public static void registerCache( String key, AudioCacheMap cache)
    {
        if (key != null) {
            if (key.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
                }

                if (cacheMaps != null) {
                    if (cache != null) {
                        cacheMaps.put(key, cache);
                    } else {
                        cacheMaps.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown key, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCache( String key )
    {
        if (key != null) {
            if (key.length() > 0) {
                return cacheMaps != null ? cacheMaps.get( key ) : null;
            }
        }
        return null;
    }

    /**
     * Reads a boolean from the SharedPreferences file named after this class's simple name, under
     * the key "notfound_" followed by the filename; for "a.cache" that key is "notfound_a.cache".
     * Missing entries and null or empty names give false.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs =
                        context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                        MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
        }
        return notFound;
    }

    /**
     * Writes the same key as isNotFound. apply saves to disk in the background, but the in-memory
     * preferences see the value right away. Nothing in this class ever sets the flag back to
     * false.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs =
                        context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                        MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor edit = prefs.edit();
                    if (edit != null) {
                        edit.putBoolean("notfound_" + filename, true);
                        edit.apply();
                    }
                }
            }
        }
    }

    /**
     * Starts the saver for one map under one filename. The map is registered first so the saver
     * can look it up by name, and savingFilename is set before the service starts so a second
     * request during the same save is skipped. A null map or an empty filename does nothing.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        // Do nothing if already saving this filename
        if (filename != null && filename.length() > 0) {

            if (cache != null) {

                if (!filename.equals( savingFilename )) {

                    Intent intent =
                            new Intent( AudioCacheService.this, AudioCacheSaver.class );

                    registerCache( filename, cache );

                    intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME", filename );

                    savingFilename = filename;

                    // The saver is started as a foreground service, which lets it start from the
                    // background on API 26 and above.
                    ContextCompat.startForegroundService( AudioCacheService.this, intent );
                }
            }
        }
    }

    /**
     * If the loader has already registered a map for filename, that map is adopted, and with
     * merged true the previous current map is merged into it. Otherwise a fresh, empty map is
     * registered and a load is started; the loader's LOADED result later calls this method again
     * with merged true. In both cases filename becomes current.
     */
    private void switchCache(String filename, boolean merged)
    {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            // The previous map's entries are not carried into this fresh map; items added to it
            // while the load runs are merged once the loaded map arrives.
            cache = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
            cache.statusListener = statusChangeListener;

            registerCache( filename, cache );

            loadCache( filename );
        } else {
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = statusChangeListener;

            // Do not merge when updating the current cache (which should
            // be the loaded cache)
            if (merged && cache != null) {
                // The identity check keeps a map from being merged into itself when the loaded map
                // is already current.
                if (loadedCache != cache ) {
                    loadedCache.merge( cache );
                }
            }

            cache = loadedCache;
        }
        currentFilename = filename;
    }

    /**
     * Nothing is saved without a current file, because startSaver ignores an empty filename.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Whatever filename is given, the current map is what gets saved, so SAVE_CACHE with another
     * name writes the current map under that name.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Starts the loader for filename unless that same file is already loading; a null or empty
     * name does nothing. loadingFilename is set before the service starts so the loader receiver
     * can match the result.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals( loadingFilename )) {

                // Load cache in background
                Intent intent = new Intent( this, AudioCacheLoader.class );
                intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME", filename);
                loadingFilename = filename;
                // The loader uses plain startService, unlike the saver, which is started as a
                // foreground service.
                startService( intent );

                if (filename.equals( queuedLoadFilename )) {
                    queuedLoadFilename = "";
                }
            }
        }
    }

    /**
     * This and the other item setters only delegate to the current map, and do nothing after
     * onDestroy has cleared it.
     */
    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize( fromUri, size );
        }
    }

    public final void setItemStatusAt(String fromUri, int location,
                                      CacheItem.CacheState status)
    {
        if (cache != null) {
            cache.setStatusAt( fromUri, location, status );
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status ) {
        if (cache != null) {
            cache.setStatus( fromUri, status );
        }
    }

    /**
     * Every broadcast method sends through LocalBroadcastManager, so only receivers in this
     * process get the intent, and each adds CATEGORY_DEFAULT to match filters that require it.
     */
    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDownloading( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI", fromUri);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDownloaded( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI", fromUri);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI", fromUri);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * status must not be null, because its name() is sent in the STATUS extra.
     */
    final void broadcastStatusChange( String fromUri, CacheItem.CacheState status )
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.STATUS", status.name() );
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILE", fromUri );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * The three error forms carry different extras: this one sends an empty FILE and no message,
     * the String form sends only ERROR_MESSAGE, and broadcastErrorMessage sends both.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastError( String errorMessage )
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.ERROR_MESSAGE", errorMessage );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.ERROR_MESSAGE", message );
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILE", fromUri );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Sent when startDownload finds the file already on disk and skips downloading it.
     */
    final void broadcastAlreadyInCache(String fromUri, String path ) {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI", fromUri );
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Builds the notification on the "audio_cache" channel that onCreate creates, on first use. It
     * is marked ongoing, shows no timestamp and alerts only once, so repeated progress updates
     * stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(),
                    "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; ArraySet holds each URI at most once.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add( fromUri );
    }

    /**
     * False for a null set or a null URI, so callers need not check either.
     */
    final boolean isPendingDownload( String fromUri)
    {
        return pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains( fromUri );
    }

    /**
     * Every call raises the count and posts the same notification id again, so there is one
     * foreground notification however many downloads run.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground( R.id.audio_download_notification, notification );
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>( this );
    }

    /**
     * localBroadcastManager is obtained first because every receiver registration below uses it,
     * and the channel is created before any notification is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        // Notification channels exist only on API 26 and above; older versions ignore the channel
        // id given to the builder. The low importance and the disabled lights, vibration and badge
        // keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString( R.string.audio_manager_notification_channel );
            NotificationChannel channel =
                    new NotificationChannel( "audio_cache", name,
                            NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel( channel );
        }

        // Replaces a missing map, or the shared emptyCache, so this service never attaches
        // listeners to a map that others may hold.
        if (cache == null || cache == AudioCacheMap.emptyCache) {
            cache = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
        }

        cache.statusListener = statusChangeListener;

        // Each receiver is created and registered only if absent, so its field always reflects
        // whether it is registered.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver( downloaderReceiver, filter );
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver( saverReceiver, filter );
                // Reset together with registration, so savingFilename is "" rather than null while
                // the receiver is listening.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver( loaderReceiver, filter );
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver( updaterReceiver, filter );
            }
        }
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service by itself after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.START")) {
        } else if (action.equals("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME");
            // Without a FILENAME extra the current file is used. If that is also empty, filename
            // stays null or empty and startSaver does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }

            // With ONLY_IF_CHANGED, a save runs only when a change is newer than the last
            // successful save.
            if (intent.getBooleanExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.ONLY_IF_CHANGED", false )) {
                if (hasUnsavedChanges()) {
                    saveCache( filename );
                }
            } else {
                saveCache( filename );
            }
        } else if (action.equals("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME");
            // The same fallback as for saving: no FILENAME means reload the current file, and
            // loadCache ignores an empty result.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }
            loadCache( filename );
        } else if (action.equals("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.DOWNLOAD")) {
            // The download extras are read and passed straight to startDownload, so the rules
            // there apply.
            String fromUri = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra( "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY_INTENT" );
            startDownload( fromUri, overwrite, play, playIntent );
        } else if (action.equals("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI");
            // A DELETE request goes through the same checks as a direct deleteCachedFile call.
            deleteCachedFile( fromUri );
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no result can touch the cache while it is being torn
     * down.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // This must run before cache is cleared, because it hands the current map to startSaver,
        // which also registers it so the saver can still reach it afterwards.
        saveIfChanged();

        // Detach the listeners from the current cache so that other references to it
        // do not call removed listeners
        if (cache != null) {
            // Detaching happens before dropping the reference, because the registry and any
            // running save may still hold the map.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the public getters return their empty defaults and the setters do
        // nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download was started. Returns false when cache is null, the URI is null or empty, or
     * NetworkUtil.isAvailable() is false; in that last case no status is changed.
     */
    public final boolean startDownload( String fromURI, boolean overwrite,
                                        boolean play, PendingIntent playIntent)
    {
        // Checking pending first keeps a repeat request from taking a second foreground slot.
        if (isPendingDownload( fromURI )) {
            return true;
        }

        if (cache != null) {
            if (fromURI != null) {
                if (fromURI.length() > 0) {

                    // If the map lists the item as cached but its file is gone, the code falls
                    // through and downloads it again.
                    if (!overwrite && cache.isCached( fromURI )) {
                        String path = cache.getFilePath(fromURI);
                        if (new File(path).exists()) {
                            cache.setStatus( fromURI, CacheItem.CacheState.READY );

                            broadcastAlreadyInCache( fromURI, path );
                            return true;
                        }
                    }

                    if (NetworkUtil.isAvailable()) {
                        cache.setStatus( fromURI, CacheItem.CacheState.QUEUED );

                        // Make sure the cache directory exists
                        File mediaPath =
                                new File( cache.getMediaDir() );
                        // The mkdirs result is not checked; it returns false when the directory
                        // already exists.
                        mediaPath.mkdirs();

                        // The partial path is stored in the map before the downloader starts, so
                        // getPartialPath already answers while the download runs.
                        String partialPath = cache.createPartialPath( fromURI );
                        cache.setPartialPath( fromURI, partialPath );

                        Intent intent = new Intent( this, FileDownloader.class );
                        intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI", fromURI);
                        intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TO_PATH", cache.getFilePath( fromURI ));
                        intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY", play);
                        // The downloader receiver compares this value with currentFilename to tell
                        // current downloads from background ones.
                        intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUDIO_CACHE_FILENAME",
                                currentFilename);
                        intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        if (playIntent != null)
                            intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY_INTENT", playIntent);

                        // Do not overwrite if already in cache
                        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.OVERWRITE", false );

                        // Don't allow downloading html files
                        ArrayList<String> unacceptables = new ArrayList<>();
                        unacceptables.add( "text/html" );
                        intent.putStringArrayListExtra(
                                "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptables );

                        // Only a download that starts takes a foreground slot; the download
                        // receivers give it back.
                        Notification notification = getNotificationBuilder()
                                .setContentText( "" )
                                .build();
                        // The slot is taken before the downloader starts, so the count is already
                        // raised when the first progress or completion event arrives.
                        startForegroundNotification(notification);

                        startService( intent );

                        // The DOWNLOADING event adds the URI as well; the set ignores the repeat.
                        addPendingDownload( fromURI );

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever the item is cached, including when its path is empty and nothing is
     * deleted, and false when cache is null, the URI is empty, NetworkUtil.isAvailable() is false,
     * or the item is not cached. When the file exists, the deletion runs in the background and its
     * outcome is broadcast from the callback.
     */
    public final boolean deleteCachedFile( final String fromURI )
    {
        if (cache != null) {
            if (fromURI != null) {
                if (fromURI.length() > 0) {
                    if (NetworkUtil.isAvailable()) {
                        if (cache.isCached( fromURI )) {
                            final String path = cache.getFilePath(fromURI);
                            if (path != null) {
                                if (path.length() > 0) {
                                    if (new File(path).exists()) {
                                        // The item is updated in the map it is deleted from,
                                        // even if the service switches maps or is destroyed first.
                                        final AudioCacheMap itemCache = cache;
                                        new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public void onComplete(boolean success) {
                                                        if (success) {
                                                            itemCache.setFlag( fromURI, false );

                                                            itemCache.setStatus( fromURI,
                                                                    CacheItem.CacheState.READY );

                                                            broadcastDeleted( fromURI, path );
                                                        } else {
                                                            // A failed deletion leaves the item's flag and
                                                            // status as they were and only reports the path.
                                                            broadcastErrorMessage( fromURI,
                                                                getString(R.string.unable_to_delete_file,
                                                                    path) );
                                                        }
                                                    }
                                            }).execute(path);
                                    } else {
                                        // A file that is already gone is marked deleted at once;
                                        // no DELETED broadcast is sent in this case.
                                        cache.setFlag( fromURI, false );

                                        cache.setStatus( fromURI,
                                                CacheItem.CacheState.READY );
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no play intent.
     */
    public final boolean download(String fromUri) {
        return startDownload( fromUri, false, false, null );
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED event then sets
     * the status and gives back the foreground slot.
     */
    public final void cancelDownload( String fromURI )
    {
        if (cache != null) {
            if (fromURI != null) {
                if (fromURI.length() > 0) {
                    CacheItem.CacheState state = cache.getStatus(fromURI );
                    if (state == CacheItem.CacheState.QUEUED ||
                        state == CacheItem.CacheState.DOWNLOADING)
                    {
                        Intent intent = new Intent( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class );

                        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI", fromURI );
                        intent.putExtra( "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TIMESTAMP", System.currentTimeMillis() );
                        // The filename is sent along as startDownload does, although the
                        // downloader receiver reads the name from the downloader's own events.
                        intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUDIO_CACHE_FILENAME", currentFilename);

                        startService( intent );
                    }
                }
            }
        }
    }

    /**
     * filename must not be null, because its length is read first; an empty name is ignored. The
     * same name does nothing, and with no current file the in-memory map is merged into the new
     * one. Otherwise the current map is saved and the switch goes ahead without merging. When
     * cache is null, the save is skipped and the switch runs without merging.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) {
                // Do nothing if the given filename is already being cached
                if (filename.equals(currentFilename))
                    return;

                // Without a current cache, merge it into the given one
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache( filename, true );
                    return;
                }

                // Save the current cache before switching
                saveCurrent();
            }

            // For example, switching from "a" to "b" saves "a" and then either adopts a registered
            // map for "b" or starts loading "b" into a fresh map.
            switchCache( filename, false );
        }
    }

    /**
     * Each lookup below delegates to the current map and returns false, "" or CacheItem.empty()
     * when cache is null.
     */
    public final boolean isTracked( String fromURI )
    {
        if (cache != null) {
            return cache.isTracked( fromURI );
        }
        return false;
    }

    public final boolean isCached( String fromURI )
    {
        if (cache != null) {
            return cache.isCached( fromURI );
        }
        return false;
    }

    public final String getMediaDir()
    {
        if (cache != null) {
            return cache.getMediaDir();
        }
        return "";
    }

    public final String getFilePath( String fromURI )
    {
        if (cache != null) {
            return cache.getFilePath( fromURI );
        }
        return "";
    }

    public final String getPartialPath( String fromURI )
    {
        if (cache != null) {
            return cache.getPartialPath( fromURI );
        }
        return "";
    }

    public final CacheItem getItem( String fromURI )
    {
        if (cache != null) {
            return cache.getItem( fromURI );
        } else {
            return CacheItem.empty();
        }
    }

    public final void setItemFlag( String fromURI, boolean flag )
    {
        if (cache != null) {
            cache.setFlag( fromURI, flag );
        }
    }

    /**
     * The registry entry is refreshed to point at the current map before the save is started under
     * the current name.
     */
    private void saveCurrent()
    {
        registerCache( currentFilename, cache );
        saveCache( currentFilename );
    }

    /**
     * filename must not be null. Files marked not found, and the current file itself, are skipped.
     * Otherwise the loader is started with MERGE_AND_DELETE, and the loader receiver's merge
     * branch handles the result.
     */
    public final void mergeAndDelete( String filename )
    {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {

                    Intent intent = new Intent( this, AudioCacheLoader.class );

                    intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FILENAME", filename);
                    intent.putExtra("com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.MERGE_AND_DELETE", true);

                    startService( intent );
                }
            }
        }
    }
}
