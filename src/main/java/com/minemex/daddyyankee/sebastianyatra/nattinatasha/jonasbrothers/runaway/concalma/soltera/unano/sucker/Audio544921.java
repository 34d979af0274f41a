/*
 * Shows one screen's audio playlist, plays a tapped track through a bound AudioService and looks
 * up a long-pressed track's info. When the resource arrays are expandable, the playlist goes
 * through the Audio544921_PlaylistManager service: this screen sends load, expand or save intents,
 * and the manager answers by local broadcast. The playlist itself travels through the manager's
 * static slot, not through the intent. The service binding and the broadcast receiver are set up
 * in onStart and torn down in onStop. The pending lookup item and the filled track fields are kept
 * in the instance state, so dialogs 2 and 3 can be rebuilt after the activity is recreated.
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
import android.content.res.AssetFileDescriptor;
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
 * The Audio544921 screen: its playlist, loaded, expanded and saved through
 * Audio544921_PlaylistManager, in a list whose rows play their track through AudioService when
 * tapped, and whose long-press menu shows a track's info (dialog 2) after the "getting track
 * info" progress (dialog 3). The track-info helpers TrackLoadListener, TrackInfoListener,
 * ShowTrackInfoRunnable and TrackInfoErrorRunnable fill its track fields and show the dialogs.
 */
public class Audio544921 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * These are the ids passed to showDialog and removeDialog. onCreateDialog builds each dialog
     * once, and onPrepareDialog runs on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * This is the group id of the context-menu entry; the entry's item id carries the row
     * position.
     */
    private static final int MENU_TRACK_INFO = 6;
    /**
     * 24 × 60 × 60 × 1000 ms. It is the max age sent to the manager when a saved playlist is
     * loaded.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * Asset tracks' uris are relative to this folder. The expander and the asset tag lookup both
     * prefix it.
     */
    private static final String PLAYLIST_FOLDER = "Audio544921/playlist_1";
    private static final String PLAYLIST_FILENAME = "Audio544921_playlist.json";
    /**
     * These are the Bundle keys for the state written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_READY = "TrackInfoReady";
    private static final String TRACK_TITLE = "TrackTitle";
    private static final String TRACK_ARTIST = "TrackArtist";
    private static final String TRACK_ALBUM = "TrackAlbum";
    private static final String TRACK_GENRE = "TrackGenre";
    private static final String TRACK_COMMENT = "TrackComment";
    private static final String TRACK_PATH = "TrackPath";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * ParentChecker holds no state, so one shared instance serves every isParentReachable call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * When this is true, the playlist goes through the manager service and is saved in onStop;
     * when false, it is built directly from the arrays.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The receiver is non-null only between onStart and onStop, so manager broadcasts reach only a
     * started screen.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    /**
     * playerBinding marks a bindService call that has not connected yet. Together with
     * playerBound, it stops onStart from binding twice and tells onStop that an unbind is due.
     */
    private boolean playerBound;
    private boolean playerBinding;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // audioService stays null until this runs, and playTrack does nothing before then.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only playerBound is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            playerBound = false;
        }
    };

    // The track-info lookup: the item it is for, the running task and dialog 3 showing meanwhile.
    AudioItem pendingItem;
    /**
     * This is set when a task starts and set back to null when the task answers or is cancelled.
     */
    TrackInfoTask trackInfoTask;
    private ProgressDialog progressDialog;
    /**
     * This is dialog 2's content view; refreshControls inflates it once, and every later dialog 2
     * reuses it.
     */
    private View trackInfoView;
    /**
     * The handler is bound to the main looper, so work posted from task threads (metadata
     * callbacks, handleLoadResult) runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // The stream URL whose statistics page last failed (TrackLoadListener); it is not asked again.
    volatile String lastBadHtml;
    // Dialog 2's fields, and whether they are filled and the dialog is up.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * This is cleared when dialog 2 is closed with OK or cancelled. onCreate reads it to pick the
     * playlist's max age.
     */
    boolean trackInfoReady;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // This is true when some class named in activity_000_classes loads and is an Activity
        // other than this one. It decides whether the toolbar shows Up.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // These are candidate parents, tried in order; the base class's Up handling goes to the
        // first one that loads.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544921_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio544921_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not change with its contents, which lets RecyclerView skip
        // re-measuring it on adapter changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The track info survives a rotation, so the recreated dialog 2 (or the lookup behind
        // dialog 3) is filled again.
        if (savedInstanceState != null) {
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // This reads back null when no lookup was running, because onSaveInstanceState stores
            // it only while it is set.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoReady = savedInstanceState.getBoolean(TRACK_INFO_READY);
            trackTitle = savedInstanceState.getString(TRACK_TITLE);
            trackArtist = savedInstanceState.getString(TRACK_ARTIST);
            trackAlbum = savedInstanceState.getString(TRACK_ALBUM);
            trackGenre = savedInstanceState.getString(TRACK_GENRE);
            trackComment = savedInstanceState.getString(TRACK_COMMENT);
            trackPath = savedInstanceState.getString(TRACK_PATH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // While the manager is loading or expanding, its broadcast brings the playlist.
        if (!Audio544921_PlaylistManager.isLoading(this)) {
            // When the manager is idle, the flag is recomputed from the arrays, replacing any
            // restored value.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio544921_track_types,
                    R.array.Audio544921_track_files);
            // Expandable playlists go through the manager and arrive later by broadcast. The rest
            // are built right here.
            if (playlistExpandable) {
                // A saved playlist up to a day old is taken; with track info up, any saved one.
                loadPlaylist(!trackInfoReady && pendingItem == null ? ONE_DAY_MILLIS : 0L);
            } else {
                // This build is synchronous: the expander reads the four arrays itself, and the
                // adapter is set at once without the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = PLAYLIST_FOLDER;
                expander.withResources(this, R.array.Audio544921_track_files,
                        R.array.Audio544921_track_titles,
                        R.array.Audio544921_track_descriptions,
                        R.array.Audio544921_track_types);
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio544921_track_types,
                    R.array.Audio544921_track_files);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!playerBound && !playerBinding) {
            // Binding is asynchronous. playerBinding is set now, and playerBound only once
            // onServiceConnected runs, so a repeated onStart in between does not bind again.
            playerBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running yet.
            bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
                    playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (playlistManagerReceiver == null) {
            // The receiver listens for all three manager outcomes: loaded, not loaded and
            // expanded.
            final IntentFilter filter = new IntentFilter(Audio544921_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio544921_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio544921_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on the screen: an expanded playlist is expanded again, a saved one reloaded.
        if (playlistExpandable) {
            // Only EXPANDED and SAVED start any work; any other status leaves the current playlist
            // as it is.
            final PlaylistStatus status = Audio544921_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expand saves by itself, so no save is sent while one runs.
        if (playlistExpandable && playlist != null && !Audio544921_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // This also unbinds a bind that has not connected yet. Both flags are reset, so the next
        // onStart binds afresh.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it does not report into a destroyed screen;
        // AssetMetadataTask, for one, skips its callback once cancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // playTrack returns early while this is null.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_READY, trackInfoReady);
        outState.putString(TRACK_TITLE, trackTitle);
        outState.putString(TRACK_ARTIST, trackArtist);
        outState.putString(TRACK_ALBUM, trackAlbum);
        outState.putString(TRACK_GENRE, trackGenre);
        outState.putString(TRACK_COMMENT, trackComment);
        outState.putString(TRACK_PATH, trackPath);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    }

    private void refreshAdapter() {
        // The adapter is created once, with this screen as its click and context-menu listener.
        // Later playlists are swapped into that same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio544921));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // The outcome comes back as a broadcast to PlaylistManagerReceiver, not as a return value.
        // NOT_LOADED there leads on to expandPlaylist.
        final Intent intent = Audio544921_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        intent.putExtra(Audio544921_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent(Audio544921_PlaylistManager.ACTION_SAVE, null, this,
                Audio544921_PlaylistManager.class);
        intent.putExtra(Audio544921_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager saves the playlist of its static slot.
        Audio544921_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the playlist from the resource arrays, resolving its remote playlists: the manager
     * expands the empty playlist placed in its slot, which names the id and the asset folder, and
     * saves the result.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(Audio544921_PlaylistManager.ACTION_EXPAND, null,
                getApplicationContext(), Audio544921_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = PLAYLIST_FOLDER;
        expander.ownerClassName = getClass().getName();
        // Unlike the direct build in onCreate, withResources is not called here; the arrays go to
        // the manager as resource ids below.
        Audio544921_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(Audio544921_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio544921_track_files);
        intent.putExtra(Audio544921_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio544921_track_titles);
        intent.putExtra(Audio544921_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio544921_track_descriptions);
        intent.putExtra(Audio544921_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio544921_track_types);
        intent.putExtra(Audio544921_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // With this flag set, the manager saves after expanding. That is why onStop skips its own
        // save while isSaving is true.
        intent.putExtra(Audio544921_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Shows the playlist the manager loaded or expanded; when no saved playlist could be loaded,
     * the arrays are expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // LOADED and EXPANDED both read the manager's static slot; if the slot is null, the
            // shown playlist stays as it is.
            if (Audio544921_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Audio544921_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio544921_PlaylistManager.getCurrentPlaylist();
                refreshAdapter();
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /** Hands the playlist to the service and has it play the track at the position. */
    private void playTrack(final int position) {
        // A tap that comes before onServiceConnected, or at a stale position, is dropped rather
        // than queued.
        if (playlist == null || !playlist.isValidIndex(position) || audioService == null) {
            return;
        }
        // The index is set on the playlist before the playlist is handed to the service, so the
        // service sees the tapped track as current.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.setAutoStart(false);
        // The service supplies the play action, and the position also rides along as an extra.
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        startService(intent);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        menu.setHeaderTitle(playlist.getItem(position).title);
        // The item id carries the playlist position.
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The position is checked again because the receiver may have replaced the playlist while
        // the menu was open.
        if (item.getGroupId() == MENU_TRACK_INFO && playlist != null
                && playlist.isValidIndex(item.getItemId())) {
            pendingItem = playlist.getItem(item.getItemId());
            // Showing dialog 3 is what starts the lookup, since onPrepareDialog calls
            // startTrackInfoLookup.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // refreshControls must run first so that trackInfoView exists when the builder
                // takes it.
                refreshControls();
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either way of closing clears the flag, so a later recreation
                                // does not show dialog 2 again, and onCreate goes back to the
                                // one-day max age.
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // The dialog is kept in a field so hideProgress can dismiss it once the lookup
                // answers.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 cancels the lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        pendingItem = null;
                        // removeDialog, rather than a plain dismiss, means the next show builds a
                        // new dialog 3 and starts a fresh lookup.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
            // On a rebuilt dialog 2, the restored fields are applied only if they were filled.
            if (trackInfoReady) {
                applyTrackInfo();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // This runs on every show of dialog 3, including its rebuild after a rotation, so a
            // restored pendingItem is looked up again.
            startTrackInfoLookup();
        }
    }

    /**
     * Looks up the info of the pending item while dialog 3 shows: the statistics page of a live
     * stream (whose page has not failed before), otherwise the tags of the asset or the URL.
     */
    private void startTrackInfoLookup() {
        // The item is captured locally because the callbacks clear pendingItem before their posted
        // work runs.
        final AudioItem item = pendingItem;
        if (item == null) {
            // Dialog 3 recreated with nothing to look up goes away.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return;
        }
        if (item.source.isLiveStream()) {
            // A stream without a uri, or one whose page already failed (its uri equals
            // lastBadHtml), skips the network and goes straight to the empty result.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                final TrackLoadCallbacks task = new TrackLoadCallbacks(new TrackLoadListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                // This runs on the UI thread; handleLoadResult posts its work anyway, so the
                // result is the same as when it is called from a task thread.
                handleLoadResult(item, LoadResult.empty());
            }
            return;
        }
        final TrackInfoCallback listener = new TrackInfoListener(this, item);
        // The callback runs on the task's thread (AssetMetadataTask calls it from doInBackground),
        // so it only clears state and posts the UI work to the handler.
        final MetadataTask.Callback callback = new MetadataTask.Callback() {
            @Override
            public void onLoaded(final String title, final String album, final String artist,
                                 final String year) {
                trackInfoTask = null;
                pendingItem = null;
                // No tag found: the item's own title is shown.
                if (title == null && album == null && artist == null && year == null) {
                    handler.post(new ShowTrackInfoRunnable(Audio544921.this, item));
                    return;
                }
                // A single non-null tag is enough to take this path; the tags that are missing
                // stay null in the info.
                final PlaylistInfo info = new PlaylistInfo();
                info.name = title;
                info.album = album;
                info.artist = artist;
                info.year = year;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTrackInfoLoaded(info);
                    }
                });
            }
        };
        if (item.isAsset()) {
            final AssetMetadataTask task = new AssetMetadataTask(callback);
            try {
                // openFd throws IOException when the file cannot be opened as an asset descriptor.
                // AssetMetadataTask closes the descriptor when it is done.
                final AssetFileDescriptor file = getAssets().openFd(PLAYLIST_FOLDER + "/" + item.uri);
                // The task is recorded only once the asset has opened. On failure no task runs;
                // pendingItem is cleared, and the error is shown instead of dialog 2.
                trackInfoTask = task;
                task.execute(file);
            } catch (IOException e) {
                pendingItem = null;
                handler.post(new TrackInfoErrorRunnable(this));
            }
            return;
        }
        // Any item that is neither a live stream nor an asset is read as a URL by MetadataTask,
        // through the same callback.
        final MetadataTask task = new MetadataTask(callback);
        trackInfoTask = task;
        task.execute(item.uri);
    }

    /**
     * Shows the statistics of a live stream (the empty result when they could not be had) in
     * dialog 2; called from the stream-info task's thread.
     */
    void handleLoadResult(final AudioItem item, final LoadResult result) {
        // Both are cleared right away, so the lookup is not restarted if the activity is recreated
        // before the posted work runs.
        trackInfoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This removes dialog 3 so it is rebuilt next time, and hideProgress dismisses the
                // instance held in the field.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                hideProgress();
                // This makes sure trackInfoView exists before applyTrackInfo fills it.
                refreshControls();
                trackTitle = item.title;
                trackComment = "";
                // The empty result keeps only the item's title and an empty comment.
                if (result != null && result != LoadResult.empty()) {
                    final String separator = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        // For example, item title "Radio" and song title "Song" give "Radio", two
                        // line separators, then "Song".
                        trackTitle = item.title + separator + separator + result.getSongTitle();
                    }
                    // A non-zero status reads as online and zero as offline; each statistic goes
                    // on its own line.
                    trackComment = getString(result.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator
                            + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
                // The path row shows the stream uri, under the location heading set in
                // refreshControls.
                trackPath = item.uri;
                applyTrackInfo();
                // This is set before showDialog so that onPrepareDialog applies the fields on this
                // show and on any rebuild.
                trackInfoReady = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** Closes progress dialog 3 once its lookup has answered. */
    void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Makes dialog 2's view ready: inflated once, with the headings of this screen's genre and
     * location rows.
     */
    void refreshControls() {
        // The year and description rows are relabelled as genre and location, so trackGenre and
        // trackPath appear under those headings.
        if (trackInfoView == null) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
            ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_location);
        }
    }

    /** Puts the track fields into dialog 2's view; an empty field's row is hidden. */
    void applyTrackInfo() {
        // There is nothing to fill until refreshControls has inflated the view.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        // Each row's heading, line and text are hidden together when the value is null or empty.
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackGenre);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackPath);
    }

    private void showRow(final int headingId, final int lineId, final int textId, final String value) {
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }
}
