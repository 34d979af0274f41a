/*
 * Shows an audio playlist screen. The playlist is either built at once from resource arrays or
 * obtained through Audio544923_PlaylistManager, which loads the saved file or expands the playlist
 * when none is saved. While started, the screen binds to AudioService so a row tap can hand it the
 * playlist and a track index, and it listens to local broadcasts from both the manager and the
 * service. A track-info request stores the row's item in pendingItem and shows progress dialog 3.
 * Preparing that dialog starts the lookup, whose answer is posted to the main-thread handler,
 * fills the trackInfo fields and shows dialog 2. pendingItem, trackInfoTask and progressDialog
 * describe one running lookup, are cleared together by hideProgress, and are kept with the
 * instance state alongside the track-info fields.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The audio screen 544923: its playlist in a list, a row tap plays the track through
 * AudioService, and a row's long-press menu offers the track's info (dialog 3 while it is looked
 * up, then dialog 2). The lookup's answers reach the screen through its helpers StatsLoadListener
 * (a live stream's statistics), TrackInfoLoadedListener (the tags found), TrackInfoApplyTask
 * (nothing found) and TrackInfoFailedTask (the lookup failed).
 */
public class Audio544923 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Prefix of the intent actions and extra keys this screen sends to AudioService and the
     * playlist manager.
     */
    private static final String PACKAGE_NAME = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";
    // "...Audio544923.PlaylistManager.": the prefix of the manager's actions and broadcasts
    private static final String MANAGER_PREFIX = Audio544923_PlaylistManager.getPreferencesName();
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Used as the context menu group id, so onContextItemSelected can tell this action from other
     * menu items by group alone.
     */
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Asset folder read by the expander and by the asset metadata lookup; an asset track is opened
     * as PLAYLIST_FOLDER + "/" + item.uri, for example "Audio544923/playlist_2/a.mp3".
     */
    private static final String PLAYLIST_FOLDER = "Audio544923/playlist_2";
    /**
     * Name of the playlist file the manager loads, saves and writes after expanding.
     */
    private static final String PLAYLIST_FILENAME = "Audio544923_playlist.json";
    /**
     * Bundle keys for the saved instance state; each one pairs with a field restored in onCreate
     * and written in onSaveInstanceState.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_LOADED = "TrackInfoLoaded";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_NAME = "TrackInfoName";
    private static final String TRACK_INFO_GENRE = "TrackInfoGenre";
    private static final String TRACK_INFO_URL = "TrackInfoUrl";
    private static final String TRACK_INFO_COMMENT = "TrackInfoComment";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Shared by every instance of the screen; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // The stream URL whose statistics page could not be had (StatsLoadListener, codes -3/-1); it
    // is not asked again.
    volatile String lastBadHtml;
    /**
     * True once showListenerStats has filled the fields below; OK or cancel on dialog 2 sets it
     * back to false, and onPrepareDialog refreshes dialog 2's view only while it is true.
     */
    boolean trackInfoLoaded;
    /**
     * Texts shown in dialog 2; an empty or null one hides its row there.
     */
    String trackInfoTitle;
    String trackInfoName;
    String trackInfoGenre;
    String trackInfoUrl;
    String trackInfoComment;
    String trackInfoDescription;

    /**
     * Bound to the main looper, so work posted from lookup callbacks touches dialogs and views on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private RecyclerView recyclerView;
    /**
     * Replaced by the service's copy on connect and by the manager's copy on its broadcasts; null
     * until one of the build paths supplies it.
     */
    private Playlist playlist;
    /**
     * Computed once in onCreate; it decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private View trackInfoView;
    /**
     * The dialog-3 instance made in onCreateDialog; hideProgress dismisses it and drops the
     * reference.
     */
    private ProgressDialog progressDialog;
    /**
     * The lookup now running; cancelled in onDestroy and when dialog 3 is cancelled.
     */
    TrackInfoTask<?> trackInfoTask;
    /**
     * Item whose info is being looked up: set by onContextItemSelected and read when dialog 3 is
     * prepared.
     */
    AudioItem pendingItem;
    private AudioService audioService;
    /**
     * playerBound is set on connect and playerBinding from bindService until onStop; together they
     * keep onStart from binding twice and onStop from unbinding with no bind made.
     */
    private boolean playerBound;
    private boolean playerBinding;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference to the service; the null check below covers a
            // reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;
            // The service's copy of this playlist carries the current track and player state.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Adopting the service's playlist object keeps the rows and the player on the same
                // instance.
                playlist = audioService.getPlaylist();
                refreshAdapter();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Both flags are reset so the next onStart binds again.
            playerBound = false;
            playerBinding = false;
            audioService = null;
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio544923_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size, so the list skips relayout on content
        // updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A fresh start has no bundle and keeps the field defaults.
        if (savedInstanceState != null) {
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // Present only when a lookup was running at save time; otherwise this gives null.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoLoaded = savedInstanceState.getBoolean(TRACK_INFO_LOADED);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoName = savedInstanceState.getString(TRACK_INFO_NAME);
            trackInfoGenre = savedInstanceState.getString(TRACK_INFO_GENRE);
            trackInfoUrl = savedInstanceState.getString(TRACK_INFO_URL);
            trackInfoComment = savedInstanceState.getString(TRACK_INFO_COMMENT);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
        }

        // A playlist with a remote playlist entry goes through the manager (load, or expand when
        // there is no saved one); any other is built straight from the four resource arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio544923_track_types,
                R.array.Audio544923_track_files);
        // A plain playlist is built at once on the main thread and shown without any manager round
        // trip.
        if (!playlistExpandable) {
            final Playlist.PlaylistExpander expander = newExpander().withResources(this,
                    R.array.Audio544923_track_files, R.array.Audio544923_track_titles,
                    R.array.Audio544923_track_descriptions, R.array.Audio544923_track_types);
            playlist = expander.build();
            refreshAdapter();
        } else if (!Audio544923_PlaylistManager.isLoadingOrExpanding(this)) {
            // A request already running delivers its playlist to PlaylistManagerReceiver.
            startService(Audio544923_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    /**
     * Common setup for both builds: the asset folder tracks are read from and this class's name as
     * the playlist owner.
     */
    private Playlist.PlaylistExpander newExpander() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = PLAYLIST_FOLDER;
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it does not go on after the screen is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The service reference is dropped with the screen.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup still running stores its item; dialog 3, restored with the screen, starts
        // it again.
        if (pendingItem != null) {
            // Without a running lookup the key is absent, and onCreate then restores pendingItem
            // as null.
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_LOADED, trackInfoLoaded);
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_NAME, trackInfoName);
        outState.putString(TRACK_INFO_GENRE, trackInfoGenre);
        outState.putString(TRACK_INFO_URL, trackInfoUrl);
        outState.putString(TRACK_INFO_COMMENT, trackInfoComment);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    }

    /**
     * Binds the player and registers both receivers; each step is guarded, so a repeated onStart
     * without onStop does not double them.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!playerBound && !playerBinding) {
            playerBinding = true;
            // The START action and a player-type extra go to AudioService with the bind request.
            final Intent serviceIntent = new Intent(PACKAGE_NAME + ".audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(PACKAGE_NAME + ".extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Only STATE_CHANGED broadcasts in the default category reach AudioServiceReceiver.
            final IntentFilter audioFilter = new IntentFilter(PACKAGE_NAME + ".broadcast.STATE_CHANGED");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (playlistManagerReceiver == null) {
            // Registers for the three manager outcomes: loaded, not loaded and expanded.
            final IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Mirrors onStart: saves when needed, unbinds and unregisters, so no receiver or binding
     * outlives the visible screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expand is started with SAVE_AFTER_EXPANDING, so it writes the file itself.
        if (playlistExpandable && playlist != null && !Audio544923_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Unbinding is also done while a bind is still pending, because bindService was already
        // called.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Back on the screen, an expanded playlist is expanded again and a saved one reloaded.
            final PlaylistStatus status = Audio544923_PlaylistManager.getStatus(this);
            // Any other status starts nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startService(Audio544923_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
            }
        }
    }

    /**
     * The first call creates the adapter, with this screen as context, click listener and menu
     * listener; later calls only swap the playlist in.
     */
    private void refreshAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio544923));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private void savePlaylist() {
        // The SAVE action is addressed to the manager service by class, with the file name as an
        // extra.
        final Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio544923_PlaylistManager.class);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist to save is handed over through the manager's static slot.
        Audio544923_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Has the manager rebuild the playlist from the resource arrays, resolving its remote
     * playlists; the empty playlist in the manager's slot carries the id and the asset folder.
     */
    private void startPlaylistExpand() {
        // Addressed through the application context to the manager service.
        final Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio544923_PlaylistManager.class);
        Audio544923_PlaylistManager.setCurrentPlaylist(newExpander().build());
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio544923_track_files);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544923_track_titles);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544923_track_descriptions);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544923_track_types);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, which is why
        // onStop skips its own save while an expand runs.
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * A loaded or expanded playlist replaces the shown one; when there is no saved playlist to
     * load, the playlist is expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A missing saved file leads to an expand; LOADED and EXPANDED both take the playlist
            // from the manager's slot.
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                startPlaylistExpand();
            } else if (Audio544923_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio544923_PlaylistManager.getCurrentPlaylist();
                refreshAdapter();
            }
        }
    }

    /** The rows follow the player: the playing row is marked. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Before any playlist is shown there is no adapter, so a state change does nothing.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, for example -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /** Hands the playlist to the service and has it play the track at the position. */
    private void playTrack(final int position) {
        // A tap before the playlist exists or on an index outside it does nothing.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // The index is set before the service check, so it is kept in the playlist even while no
        // service is bound.
        playlist.setCurrentIndex(position);
        if (audioService == null) {
            return;
        }
        audioService.setAutoStart(false);
        // The service gets this playlist object, current index included, before the play request.
        audioService.setPlaylist(playlist);
        // The play action name comes from the service; the track index travels as an extra.
        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        serviceIntent.putExtra(PACKAGE_NAME + ".extra.TRACK_INDEX", position);
        startService(serviceIntent);
        // Redraws the rows so the chosen track is marked.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        // No menu is built for a stale or out-of-range position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The group says the action, the item id the row.
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Other groups, or an item id that is no longer a valid index, go to the default handling;
        // with 3 tracks, item id 4 falls through.
        if (item.getGroupId() != MENU_TRACK_INFO || playlist == null || !playlist.isValidIndex(item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        pendingItem = playlist.getItem(item.getItemId());
        // showDialog creates dialog 3 the first time and then prepares it, and the prepare step
        // starts the lookup.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflates trackInfoView first, so setView below gets a view.
                prepareTrackInfoDialog();
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing dialog 2 by OK or cancel clears the flag, so a later
                                // prepare does not refill the view with old info.
                                trackInfoLoaded = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoLoaded = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // Made afresh after each removeDialog, so every lookup gets a new progress dialog
                // with its own cancel listener.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        // Removing the dialog ensures the next request creates and prepares it
                        // anew.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        hideProgress();
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoLoaded) {
                // Fills the view only when fresh info is waiting; otherwise it shows what it
                // already holds.
                updateTrackInfo();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs on every showing of dialog 3, including one restored with the screen, so each
            // showing starts a lookup for pendingItem.
            lookUpTrackInfo(pendingItem);
        }
    }

    /**
     * Starts the lookup of the item's info: a live stream's statistics, or else the track's tags.
     * Its answer comes back through the helpers, posted to the main thread.
     */
    private void lookUpTrackInfo(final AudioItem item) {
        // A progress dialog with nothing to look up (restored with the screen) goes away.
        if (item == null) {
            // Posted, so the removal runs after the current showDialog call has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return;
        }

        if (item.source.isLiveStream()) {
            // A stream whose statistics page could not be had is not asked again.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                final TrackLoadCallbacks task = new TrackLoadCallbacks(new StatsLoadListener(this, item));
                trackInfoTask = task;
                // The stream URI is handed to the task; StatsLoadListener receives its outcome.
                task.execute(item.uri);
            } else {
                // Shows the track's title alone, still through a post to the main thread.
                showListenerStats(item, LoadResult.empty());
            }
            return;
        }

        // Serves both asset and non-asset tracks; it turns the four tags into either "nothing
        // found" or a PlaylistInfo.
        final MetadataTask.Callback callback = new MetadataTask.Callback() {
            @Override
            public void onLoaded(final String title, final String album, final String artist, final String year) {
                // All four tags null counts as nothing found and goes to TrackInfoApplyTask.
                if (title == null && album == null && artist == null && year == null) {
                    handler.post(new TrackInfoApplyTask(Audio544923.this, item));
                    return;
                }
                final PlaylistInfo info = new PlaylistInfo();
                info.name = title;
                info.artist = artist;
                info.album = album;
                info.year = year;
                // Only a remote item carries its URI as the info URL; local and asset items get
                // null.
                info.url = item.isRemote() ? item.uri : null;
                final TrackInfoCallback listener = new TrackInfoLoadedListener(Audio544923.this, item);
                // Posted through the main-looper handler, so the listener runs on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTrackInfoLoaded(info);
                    }
                });
            }
        };
        // Asset tracks are read from the APK's assets through a file descriptor instead of a URI.
        if (item.isAsset()) {
            final AssetMetadataTask task = new AssetMetadataTask(callback);
            trackInfoTask = task;
            try {
                // openFd throws IOException for an asset it cannot open, for example a missing
                // file.
                task.execute(getAssets().openFd(PLAYLIST_FOLDER + "/" + item.uri));
            } catch (IOException e) {
                // The lookup state is cleared before the failure is reported, so nothing stays
                // marked as running.
                trackInfoTask = null;
                pendingItem = null;
                handler.post(new TrackInfoFailedTask(this));
            }
            return;
        }
        // Any other track is read straight from its URI.
        final MetadataTask task = new MetadataTask(callback);
        trackInfoTask = task;
        task.execute(item.uri);
    }

    /**
     * Shows a live stream's statistics (StatsLoadListener calls it from the task's thread): the
     * song now playing under the track's title, and the stream's state, listeners and bitrate.
     * The empty result shows the track's own title alone.
     */
    void showListenerStats(final AudioItem item, final LoadResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is removed and the lookup state cleared before dialog 2 is shown, so
                // the next request starts clean.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                hideProgress();
                final String separator = System.getProperty("line.separator");
                // Compared by identity with the shared empty result; an empty result and a null
                // one take the same branch.
                if (result != null && result != LoadResult.empty()) {
                    // With title "Radio One" and song "Song A" this gives "Radio One", a blank
                    // line, then "Song A"; an empty song title leaves just "Radio One".
                    trackInfoTitle = result.getSongTitle().length() > 0
                            ? item.title + separator + separator + result.getSongTitle() : item.title;
                    // A nonzero status reads as online and zero as offline, followed on separate
                    // lines by current and unique listeners, peak, maximum and bitrate.
                    trackInfoComment = getString(result.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoComment = "";
                }
                // Stream info has no name, genre or URL, so those rows are hidden.
                trackInfoName = "";
                trackInfoGenre = "";
                trackInfoUrl = "";
                trackInfoDescription = item.description;
                // On the first lookup the view is not inflated yet and this returns at once;
                // trackInfoLoaded is set before showDialog, so onPrepareDialog fills the view
                // prepared just below.
                updateTrackInfo();
                trackInfoLoaded = true;
                prepareTrackInfoDialog();
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** Closes the progress dialog 3 and ends the lookup it stood for. */
    void hideProgress() {
        // Dismisses only a dialog still on screen; the references are dropped either way.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Makes dialog 2's view ready: inflated once, its rows headed for this screen's fields (name,
     * genre and URL in the artist, album and year rows; the comment in the stream row).
     */
    void prepareTrackInfoDialog() {
        // Inflated once per screen instance; later calls keep the same view and its headings.
        if (trackInfoView != null) {
            return;
        }
        // Inflated without a parent, since it becomes the AlertDialog's view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        ((TextView) trackInfoView.findViewById(R.id.artist_heading)).setText(R.string.audio544923_track_info_name);
        ((TextView) trackInfoView.findViewById(R.id.album_heading)).setText(R.string.audio544923_track_info_genre);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.audio544923_track_info_url);
    }

    /** Puts the track-info fields into dialog 2's view; an empty field's row is hidden. */
    void updateTrackInfo() {
        // Nothing to fill before prepareTrackInfoDialog has inflated the view.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        // Dialog 2's artist, album and year rows carry name, genre and URL, matching the headings
        // set in prepareTrackInfoDialog.
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoName);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoGenre);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoUrl);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoComment);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    /**
     * Shows or hides a row's heading, divider line and text together; a null or "" value, for
     * example trackInfoName = "", sets all three to GONE.
     */
    private void showRow(final int headingId, final int lineId, final int textId, final String value) {
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so an old value does not linger behind a GONE row.
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout holding the list that onCreate looks up as R.id.recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a shared resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is asked of the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the same title as the toolbar.
        return getString(R.string.Audio544923_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Reported to analytics as an audio screen.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
