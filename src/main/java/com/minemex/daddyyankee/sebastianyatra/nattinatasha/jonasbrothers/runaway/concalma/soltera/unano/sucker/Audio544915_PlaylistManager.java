/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * volatile field and to a private SharedPreferences file, so other components can poll it through
 * readStatus and the isLoading, isSaving and isExpanding checks. The static currentPlaylist is the
 * shared hand-off: the loaded and expanded broadcast helpers set it, and the expand and save
 * actions read it, so a load (or setCurrentPlaylist) must come before either. Cancel intents are
 * handled in onStartCommand on the main thread, which sets flags and cancels the active loader or
 * expander that the worker thread checks.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544915_PlaylistManager extends IntentService {
    /**
     * The private action strings are the requests this service handles; the public ones below are
     * the broadcast actions receivers filter on.
     */
    private static final String ACTION_EXPAND = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_LOADED = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_STATUS_ERROR = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.action.CANCEL";
    /**
     * Extra keys shared by request intents and outgoing broadcasts; EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS are also put on the broadcasts.
     */
    private static final String EXTRA_FILES_RES_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used as the max age only when a load intent
     * carries no max-age extra.
     */
    public static final long MAX_PLAYLIST_CACHE_AGE_MILLISECS = 24L * 60 * 60 * 1000;
    private static final String PREFERENCES_FILE_NAME = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives the service instance that set it and is shared across all instances
     * in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand, and nothing shown clears it, so it stays true for the rest of
     * this instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel whichever loader or expander the
     * worker thread is using; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Returns UNKNOWN when the preferences are missing or hold no status; a stored string that is
     * not an enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE_NAME,
                                                                  Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREFERENCES_STATUS_KEY)) {
            String statusString
                = settings.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Appends a trailing dot, so the result differs from the exact file name readStatus and
     * saveStatusValue open.
     */
    public static String getPreferencesName() {
        return PREFERENCES_FILE_NAME + ".";
    }

    /**
     * Null until a playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        if (currentPlaylist == null){
            return null;
        }
        else {
            return currentPlaylist;
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as saving because an expand can end in savePlaylist when its save extra is
     * set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so isLoading stays true for the whole expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a cached playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio544915_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio544915_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio544915_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so it must be set here before any intent
        // reaches onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or write is cancelled unless the status is SAVING, so a save in progress
        // is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            // Load path: validate the filename, load through loadPlaylist, then broadcast loaded,
            // not-loaded or cancelled.
            if (ACTION_LOAD.equals(intentAction)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent built without the extra falls back to the one-day limit;
                // createLoadIntent always puts 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  MAX_PLAYLIST_CACHE_AGE_MILLISECS);
                // A null or empty filename ends at once with ERROR_LOADING and an error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation from any source wins, even when loadPlaylist returned a
                    // playlist and set FRESH; the status is then overwritten with
                    // CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null)
                                                              && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // broadcastPlaylistLoaded also stores the playlist in currentPlaylist.
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    } else {
                        // The broadcast carries the current status as the reason, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(intentAction)) {
                // Still null if the early error below fires, so that broadcast has neither
                // filename nor playlist id.
                String filename = null;
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expand works on the playlist left by an earlier load or set; with none, it
                // reports ERROR_EXPANDING.
                Playlist nonExpandedPlaylist = currentPlaylist;
                if (nonExpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, null);
                } else {
                    playlistId = nonExpandedPlaylist.id;
                    // Four resource ids, each defaulting to 0 when absent, name the string arrays
                    // that supply the tracks.
                    int fileNamesOrIdsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int songTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int songDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                    
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the extra is true; savePlaylist then
                    // rejects it with ERROR_SAVING and an error broadcast.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                                    false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building starts returns early, without creating
                    // an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylist.id);
                        return;
                    } else {
                        Resources res = nonExpandedPlaylist != null ? getResources() : null;
                        if (res != null) {
                            // Stored in the field before building so a cancel from onStartCommand
                            // or onDestroy can stop it mid-build.
                            playlistExpander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id,
                                                                    nonExpandedPlaylist.name);
                            if (playlistExpander != null) {
                                // The four arrays go to addTracks in the order files or ids,
                                // titles, descriptions, track types.
                                String[] fileNamesOrIds = res.getStringArray(fileNamesOrIdsResId);
                                String[] songTitles = res.getStringArray(songTitlesResId);
                                String[] songDescriptions = res.getStringArray(songDescriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);                                
                                // Copies the original playlist's metadata so the expanded playlist
                                // keeps creator, description, url and rating.
                                playlistExpander.creator = nonExpandedPlaylist.creator;
                                playlistExpander.description = nonExpandedPlaylist.description;
                                playlistExpander.url = nonExpandedPlaylist.url;
                                playlistExpander.rating = nonExpandedPlaylist.rating;
                                expandedPlaylist = playlistExpander.addTracks(fileNamesOrIds, songTitles, songDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over any result the expander returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, as the broadcast does.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // broadcastPlaylistExpanded replaces currentPlaylist with the expanded
                        // playlist.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (save) {
                            // Saves the expanded playlist directly, so its status moves from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(intentAction)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(intentAction)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader and expander while onHandleIntent is still busy with an earlier
            // intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is queued too and later reaches the empty cancel branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes both the in-memory field used by broadcasts and the preferences value read by the
     * static status checks.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusValue(PREFERENCES_STATUS_KEY, newStatus);
    }

    private void saveStatusValue(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME,
                                                          Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as this returns.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when opening succeeds, nothing is cancelled or failed, and the age
     * check passes. Example: max age 86,400,000 ms and a timestamp 25 hours old gives an age of
     * 90,000,000 ms, so the status is STALE and null is returned. A timestamp in the future gives
     * a negative age, which is also STALE. With a max age of 0, any age passes.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // When the loader is cancelled without an error, the status stays LOADING and null
                // is returned; the caller then reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long ageMillisecs = currentTimeMillis - playlistLoader.timestamp;
                    // A positive max age rejects cached playlists that are too old or dated in the future
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before the caller's loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast carrying the filename. Success returns early, so the error lines run only on
     * failure. The new loader replaces the field while the status is SAVING, which keeps onDestroy
     * from cancelling it.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets currentPlaylist as a side effect, only for a non-null playlist; null sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent bdIntent = new Intent();
            bdIntent.setAction(ACTION_PLAYLIST_LOADED);
            bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bdIntent.putExtra(EXTRA_FILENAME, filename);
            bdIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bdIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent bdIntent = new Intent();
        bdIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the status must be set before this is called.
        bdIntent.putExtra(EXTRA_STATUS, this.status.name());
        bdIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bdIntent);
    }

    /**
     * Like the loaded broadcast, this replaces currentPlaylist and sends nothing for null.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent bdIntent = new Intent();
            bdIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bdIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bdIntent);
        }
    }

    private void broadcastSaved(String filename) {
         Intent bdIntent = new Intent();
         bdIntent.setAction(ACTION_PLAYLIST_SAVED);
         bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
         bdIntent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(bdIntent);
     }

    /**
     * The status name is always included; filename and playlist id are added only when non-null,
     * so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bdIntent = new Intent();
        bdIntent.setAction(ACTION_STATUS_ERROR);
        bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bdIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            bdIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bdIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bdIntent);
    }
}
