/*
 * Loads a playlist from a file, expands the currently loaded playlist with tracks from
 * string-array resources, and saves a playlist back to a file, handling one intent at a time on
 * the IntentService worker thread. onHandleIntent picks a path by action, and each path records
 * its progress through setStatus. setStatus keeps the status both in a field and in
 * SharedPreferences, so the static helpers such as readStatus can query it without a service
 * instance. Results go out as local broadcasts, and a loaded or expanded playlist is also kept in
 * the static loadedPlaylist, which EXPAND and SAVE read, so a LOAD must succeed before either has
 * a playlist to work on. CANCEL is handled in onStartCommand on the main thread, which sets flags
 * on the volatile loader, expander and cancelled fields that the worker checks.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545009_PlaylistManager extends IntentService {


    /**
     * Name of the SharedPreferences file that holds the "STATUS" entry; getPrefsKeyPrefix exposes
     * it with a trailing dot.
     */
    private static final String PREFS_KEY_BASE = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager";

    // Actions accepted by this manager
    private static final String ACTION_LOAD
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.action.CANCEL";

    // Broadcasts sent out by this manager
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.ERROR";

    // Arguments (via intent extras) for the above actions / provided via the above broadcasts
    private static final String EXTRA_FILENAME
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent, LOAD uses DEFAULT_MAX_AGE_MILLISECS; a value of 0 turns the
     * staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * Default max playlist age = 1 day!
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcast helpers copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and volatile so a CANCEL handled on the main thread
     * reaches the instance currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND paths on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    // most recently loaded playlist
    private static Playlist loadedPlaylist;

    public Audio545009_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio545009_PlaylistManager.class.getSimpleName());
    }

    /**
     * Helper: Creates an intent to load the given playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service, so starting it runs the LOAD path of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545009_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // for loading a specific file by name, we do no stale playlist check, we just try loading it
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /*
     * Loads the playlist stored in the given file.
     * First checks if the stored playlist is not stale.
     * If so, returns that.
     *
     * We consider as stale any playlists older than the given max age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null whenever no playlist was loaded; the status written by setStatus records
        // the reason.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                // open reads the file and fills in the timestamp, error and cancel state checked
                // below.
                loader.open(this, filename);
                // If the loader was cancelled without an error, no status is set here and LOADING
                // remains until onHandleIntent reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // The age is measured from before loader.open() reads the file, so time spent
                    // reading it is not counted.
                    long age = startTime - loader.timestamp;
                    // With maxAge 86,400,000 and age 90,000,000, the playlist is stale; a negative
                    // age (timestamp in the future) also counts as stale, while maxAge 0 never
                    // marks it stale.
                    boolean isStale = maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs);
                    if (!isStale) {
                        // playlist is fresh, load it
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // hand the playlist over to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status; this catch must come before the IOException
                // one because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static, so the playlist outlives this service instance and is shared by every instance in
     * the process.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads our most recent status from SharedPreferences.
     * <p/>
     * Note: Doesn't use member variables, status may have been set by another call
     * of this service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY_BASE,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefsKeyPrefix() {
        return PREFS_KEY_BASE + ".";
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call from any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated before broadcastError or publishNotLoadedPlaylist read it, so setStatus
     * must be called before those helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY_BASE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows and readStatus in a receiver sees it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast helpers always find this
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone; one still reading or writing otherwise is told
        // to cancel.
        if (this.status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            // cancel loading:
            loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }
        if (this.expander != null && (expander.isRunning() || expander.isPending())) {
            // cancel expanding:
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before reading so isLoadingOrExpanding reports true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // For a null or empty filename, ERROR_LOADING is broadcast, and a null name adds
                // no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the playlist is published; loadPlaylist has already passed a
                    // fresh playlist to AudioService by this point.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // operation was cancelled; what we have loaded may not be usable
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // we are done, publish playlist and return
                        publishLoadedPlaylist(playlist, filename);
                    } else {
                        // playlist wasn't loaded, broadcast status
                        publishNotLoadedPlaylist(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or EXPAND; if none
                // exists, ERROR_EXPANDING goes out with neither filename nor id.
                final Playlist originalPlaylist = getLoadedPlaylist();
                if (originalPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = originalPlaylist.id;
                    // Each resource id comes from its extra with 0 when absent and is passed
                    // straight to getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so only the boolean extra
                    // decides; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked once before any work; the early return below
                    // skips the result handling entirely.
                    if (!cancelled) {
                        Resources res = getResources();
                        if (res != null) {
                            // instantiate the playlist expander
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander constructor takes only id and title, so the
                                // remaining metadata is copied from the original playlist.
                                expander.description = originalPlaylist.description;
                                expander.image = originalPlaylist.image;
                                expander.creator = originalPlaylist.creator;
                                expander.language = originalPlaylist.language;
                                // The four arrays are handed over together to addTracks, whose
                                // return value is used to call build.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    } else {
                        // operation cancelled; do nothing
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    // A cancel that arrives during addTracks() or build() is reported here instead
                    // of as an expansion error.
                    if (expander != null && expander.isCancelled()) {
                        // operation cancelled; what we have loaded may not be usable
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // we are done, we just need to set the status
                        setStatus(PlaylistStatus.EXPANDED);
                        // pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        // publish the new playlist
                        publishExpandedPlaylist(playlist);
                        // save the playlist, if requested
                        if (saveAfterExpanding) {
                            // publishExpandedPlaylist has already made the expanded playlist the
                            // loaded one; status then moves from EXPANDED to SAVING and on to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // playlist wasn't expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when resources were unavailable or build returned null.
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever LOAD or EXPAND last stored; savePlaylist reports ERROR_SAVING if
                // that is null or the filename is null or empty.
                Playlist playlistToSave = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand may receive a null intent, so the action is read only when one is
        // present.
        final String action = intent != null ? intent.getAction() : null;
        // Runs on the main thread while the worker may be busy; the volatile fields carry the
        // cancel request to it.
        if (ACTION_CANCEL.equals(action)) {
            // cancel working on the intent:
            cancelled = true;
            if (loader != null) {
                loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Any failed guard falls through to the ERROR_SAVING report at the end.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can reach the saving loader, while onDestroy
            // skips it because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                publishPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Takes the status from the field, so callers set it first; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the LOAD path when no playlist came back; EXTRA_STATUS tells receivers why, such
     * as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void publishNotLoadedPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playlist is stored as loadedPlaylist before the broadcast, so a receiver calling
     * getLoadedPlaylist gets it; no status extra is sent.
     */
    private void publishLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Like publishLoadedPlaylist, it replaces loadedPlaylist before broadcasting, so later EXPAND
     * or SAVE intents work on the expanded playlist.
     */
    private void publishExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // the expanded playlist becomes the currently loaded one
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after loader.save returned without an IOException and status became SAVED.
     */
    private void publishPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
