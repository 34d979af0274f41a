/*
 * Runs a screen that lists audio tracks in a RecyclerView, plays them through a bound
 * AudioService, caches them through a bound AudioCacheService, and has Audio544928_PlaylistManager
 * load, expand and save the list. The list is built in place from four resource arrays, or, when
 * Playlist.isExpandable holds, requested from the manager, whose local broadcasts reach
 * PlaylistManagerReceiver and push the new list into the adapter and the service. The playlist
 * field is shared by the adapter, the receivers and the service, and most player actions first
 * check isPlayingCurrentPlaylist. onStart binds both services and registers three receivers;
 * onStop undoes each of them.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener: refreshAdapter passes this
 * three times to the PlaylistAdapter constructor, so onItemClick and onCreateContextMenu below are
 * called by the adapter with a row position.
 */
public class Audio544928 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Every action, extra key and broadcast name this class sends or filters on is built as this
     * prefix plus a suffix, so a filter only matches a broadcast whose name was built with the
     * same prefix and suffix.
     */
    private static final String PACKAGE_NAME = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";
    /**
     * Dialog ids handed to showDialog, onCreateDialog and onPrepareDialog: 2 is the finished
     * track-info dialog and 3 is the progress dialog shown while the info is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Permission
     * requests here use the sound types 1 to 3 as their codes, so this value stays apart from
     * them.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Max age passed to the manager's LOAD action in onCreate and onRestart. onCreate passes 0
     * instead when a track-info dialog was showing or being fetched before the screen was rebuilt.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * This key and the keys down to AUTO_PLAY_TRACK name values in the saved-instance Bundle
     * written by onSaveInstanceState and read back in onCreate; AUTO_PLAY_TRACK is instead read as
     * an int extra from the launching Intent.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Asset folder given to the built playlist and to the expander, and used by onPrepareDialog to
     * open an asset track's file when the playlist is still null.
     */
    private static final String PLAYLIST_FOLDER = "Audio544928/playlist_3";
    /**
     * Single file name given to the manager for LOAD, SAVE and EXPAND, so all three act on the
     * same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio544928_playlist.json";
    /**
     * Made the cache service's current file when it connects; entries from the file named in
     * cacheConnection are merged into it and that file is deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Keys in the shared preferences returned by getPrefs. PREF_PLAYLIST_MODE holds the name of
     * the ShuffleMode, not a playlist.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Stored through getPreferences, a file separate from getPrefs, together with the player state
     * name and current index.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Static, so every instance of this screen shares the one checker used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not looked up yet; onCreate fills it once, and it picks the app name used in share
     * text.
     */
    int defaultLabelId = -1;
    /**
     * Set false in onCreate, true only in a path not shown in this class; when true, the first
     * track is played once the service connects or the adapter refreshes, then it is cleared.
     */
    private boolean autoPlayFirst;
    /**
     * Row to play once the player service is reachable, read from the AUTO_PLAY_TRACK extra; -1
     * means none. onServiceConnected or refreshAdapter consumes it and puts it back to -1 so it
     * plays once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * URI that isNewHtml compares against; a live stream whose URI equals it gets no stats task
     * and the dialog shows an empty result. Saved across recreation, and volatile so a write from
     * any thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only when the list comes
     * from the manager.
     */
    private boolean needRefreshAction;
    /**
     * True when startRefreshAnimation ran before the menu existed; onCreateOptionsMenu starts the
     * animation once refreshItem is found, and both refresh methods clear it.
     */
    private boolean progressPending;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row held while a permission prompt or
     * the settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private MenuItem refreshItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the list comes from the manager service rather than being built in place; onStop
     * then saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colors are replaced by applyThemeColors in onCreate and again when the toolbar swatch
     * is ready; the indicators read them when they are redrawn.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * Scroll offset of the track-info description, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog; 0 means top.
     */
    int trackInfoScrollY;
    private int themeColor;
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * playerBinding is set when bindService is called and cleared only in onStop, so onStart binds
     * at most once per start even if the connection has not arrived yet.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * Runs when bindService in onStart or playTrack completes. A playlist restored in the service
     * wins over this screen's copy when isSamePlaylist holds for the two; if the service has no
     * playlist or an empty one, it is given this screen's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service. playerBound is set
            // even if get() yields null, which is why each use of audioService below is
            // null-checked.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;

            // The seek bar and buttons are refreshed from the service's state before the playlist
            // is swapped, and refreshed again by the playback broadcasts later.
            updateTrackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist lastPlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty list that isSamePlaylist matches, so
                // this screen adopts the service's object and its current index and state; the
                // service holds a different non-empty list, which is left alone; or it holds none
                // or an empty one and is given this screen's list.
                if (lastPlaylist != null && lastPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(lastPlaylist)) {
                        playlist = lastPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(lastPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A pending autoplay waits for the connection because playTrack needs
                // audioService. A row index wins over autoPlayFirst; for example AUTO_PLAY_TRACK 3
                // plays row 3, then the index goes to -1 and autoPlayFirst to false, so a later
                // reconnect plays nothing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The shuffle and repeat indicators are redrawn last, after the playlist may have been
            // replaced by the service's copy.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            playerBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // On each connection the cache file is set, the other cache file is merged in and
            // deleted, and a fresh CacheSyncTask is started; onStop cancels that task before
            // unbinding.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio544928_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio544928.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCacheApi = null;
        }
    };
    private AudioCacheApi audioCacheApi;
    TrackInfoTask trackInfoTask;
    /**
     * Created on the thread that builds the activity, so the Runnables that background-task
     * callbacks post through it run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * These four flags gate the context-menu rows and their handlers, and shareVisible keeps the
     * toolbar share item. None of them is assigned anywhere else in this class, so all stay true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Item whose track info is being fetched. Saved when non-null, so onCreate can tell a fetch
     * was under way; cleared when the result is shown, the fetch is cancelled, or the screen is
     * destroyed.
     */
    AudioItem pendingItem;
    private PlayerType playerType = PlayerType.STREAM;
    // Blinks the current time while playback is paused.
    private RepeatingTask repeatingTask =
            new RepeatingTask(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Flipped on each tick of repeatingTask, so the current-time label alternates between shown
     * and hidden.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    /**
     * Polls the service once a second and reposts itself only while it is playing, so the loop
     * ends on pause or stop and updateTrackUi starts it again. A position of -1 means none:
     * progress gets -1 and the label reads "0:00". Because onStop nulls seekBar, a queued run
     * after stop returns at once.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int seekTime = audioService.getCurrentPosition();
            if (seekTime != -1) {
                seekBar.setProgress(seekTime);
                setCurrentTime(TimeFormatter.format(seekTime));
            } else {
                seekBar.setProgress(seekTime);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
    /**
     * One Toast is reused, so a second mode change replaces the text on screen instead of queuing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Contents of dialog 2, filled by the metadata callback in onPrepareDialog or by setTrackInfo,
     * and saved and restored with the instance state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio544928_activity_title);

        // The stub is swapped for the music_controls layout. With NO_ID the inflated root keeps
        // the id from its own layout, and if inflate returns null the stub is hidden.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached; updatePlayButtons does the same lazy
        // lookup, so both can run in either order.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The RecyclerView is fetched without a null check and used the same way in other methods,
        // so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabelId == -1) {
            defaultLabelId = AppDefaults.getDefaultLabelId(this);
        }

        // True when the saved Bundle carried a pending item, meaning the screen was rebuilt while
        // track info was being fetched; it forces a fresh load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved status text is put back in the title so an error or no-track message
            // survives rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable list is requested with loadPlaylist and other
        // lists are built here. When it is already loading or expanding, its result will reach
        // PlaylistManagerReceiver, registered in onStart, so only the flags are set and the
        // spinner shown if it is expanding.
        if (!Audio544928_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio544928_track_types,
                            R.array.Audio544928_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when a track-info dialog was showing or being fetched, one day
                // otherwise; for example a plain first start passes 86400000.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                // The playlist is still null here, so getShuffleMode and getRepeatMode take the
                // saved preferences, then the service, then SEQUENTIAL and OFF. ownerClassName
                // ties the built list to this screen.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = PLAYLIST_FOLDER;
                final Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio544928_track_files,
                        R.array.Audio544928_track_titles,
                        R.array.Audio544928_track_descriptions,
                        R.array.Audio544928_track_types);
                trackBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags come from the resources; after recreation they were
            // already restored from the Bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio544928_track_types,
                        R.array.Audio544928_track_files);
            }
            if (Audio544928_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 tells applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real color.
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy() {
        // The running track-info task is cancelled and the pending item dropped; audioService is
        // nulled so callbacks arriving after destruction find no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause stores the list position and the player state, so restoreListPosition scrolls
        // back to the same row on the next refresh.
        saveListPosition();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retaining marks a configuration change in progress; onPause clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, since its presence on restore is what
        // tells onCreate that a fetch was under way.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog; when the dialog is not showing, the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player is bound only when neither bound nor binding. The START intent carries player
        // type 0; onServiceConnected finishes the setup.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            final Intent serviceIntent = new Intent(PACKAGE_NAME + ".audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(PACKAGE_NAME + ".extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, with no flag, so
        // these two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers are created and registered only when null; onStop unregisters and nulls each,
        // so every start registers them once again.
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter(PACKAGE_NAME + ".broadcast.STATE_CHANGED");
            audioFilter.addAction(PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction(PACKAGE_NAME + ".broadcast.POSITION_CHANGED");
            audioFilter.addAction(PACKAGE_NAME + ".broadcast.TRACK_CHANGED");
            audioFilter.addAction(PACKAGE_NAME + ".broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(PACKAGE_NAME + ".SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the player connection may have arrived; in that case it shows the no-track
        // state until onServiceConnected calls it again.
        updateTrackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop, except while the manager reports it is saving or
        // expanding.
        if (playlistExpandable && !Audio544928_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);

        // A bind that is still pending is cancelled here too.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // titleView and seekBar are nulled so the next lookups find the current views; with
        // seekBar null, a queued progressRunnable returns at once.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // A paused track's blink stops too; the next bind starts it again.
        stopBlinking();
    }

    /**
     * Stores the list's scroll row, the player state name and the current index in the activity's
     * own preferences. With no fully visible row, NO_POSITION, the row stored is 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt(LIST_INDEX, position);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Scrolls to the row saveListPosition stored, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * row. A pending autoplay is acted on only when the service is preparing, or paused on a
     * different list; for example AUTO_PLAY_TRACK 2 with the service paused on another list plays
     * row 2, while with the service playing this list the index is cleared and nothing plays.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio544928);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Without a list or a bound service the autoplay flags stay set for onServiceConnected to
        // handle.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            final boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayFirst) {
            final boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only after one of the two autoplay branches, so autoPlayFirst is cleared whether
        // or not a track was started.
        autoPlayFirst = false;
    }

    /**
     * The list itself goes to the manager through the static setLastPlaylist before the SAVE
     * intent; the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(PACKAGE_NAME + ".Audio544928.PlaylistManager.action.SAVE", null, this, Audio544928_PlaylistManager.class);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio544928_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(PACKAGE_NAME + ".Audio544928.PlaylistManager.action.LOAD", null, this, Audio544928_PlaylistManager.class);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager is seeded with an empty built list carrying this screen's modes and owner, given
     * the four resource array ids and the file name, and asked to save after expanding. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand()
    {
        final Intent intent = new Intent(PACKAGE_NAME + ".Audio544928.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio544928_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = PLAYLIST_FOLDER;
        builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio544928_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio544928_track_files);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544928_track_titles);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544928_track_descriptions);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544928_track_types);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    // Hands the given playlist to the service, keeping the track the service is currently on.
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.checkState();
            // equals is called with the field playlist, not with newPlaylist. When the
            // service already holds this screen's playlist object, index matching is skipped and
            // only the player state is copied across.
            if (!currentPlaylist.equals(playlist)) {
                if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is kept if the item there is the same as the service's
                // current item; otherwise the current item is looked up in the new list, first by
                // indexOf and then by URI. For example, a current item whose URI sits at row 2 of
                // the new list makes row 2 current.
                int currentIndex = currentPlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index not found (-1) or out of range leaves the new list's own current index
                // as it is.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // startPosition is reset to 0 every time a playlist is handed to the service. The same
        // reset appears wherever setPlaylist is called in this class.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded list replaces the field, NOT_LOADED
     * starts an expansion, SAVED is ignored, and ERROR may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ((PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Decided before the field is replaced, so it compares the service's list with the
                // old screen list; it also holds when the service has no list yet.
                final boolean handToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist lastPlaylist = Audio544928_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    // The manager's list gets the modes this screen uses, since getRepeatMode and
                    // getShuffleMode read saved preferences first. It is then merged into the
                    // service, shown, and saved back to the file.
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();

                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateTrackUi();
                    // The paused blink is restored, since the list object just changed under the
                    // seek-bar state.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ((PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resources.
                startPlaylistExpand();
            } else if ((PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same hand-over as for a loaded list, but without savePlaylist, since the expand
                // request asked the manager to save afterwards, and without the UI refresh; the
                // spinner is stopped at the end either way.
                final boolean handToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist lastPlaylist = Audio544928_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!(PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)
                    && (PACKAGE_NAME + ".Audio544928.PlaylistManager.broadcast.ERROR").equals(action)) {
                final String statusName = intent.getStringExtra(PACKAGE_NAME + ".PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ((PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET").equals(action)) {
            } else if ((PACKAGE_NAME + ".SetRingtoneService.ERROR").equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped while the service plays a list other than this screen's, so
     * another screen's playback never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ((PACKAGE_NAME + ".broadcast.STATE_CHANGED").equals(action)) {
                // The STATE extra holds a PlayerState name; valueOf throws on a name outside that
                // enum.
                final String state = intent.getStringExtra(PACKAGE_NAME + ".extra.STATE");
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is cleared, unless it already reads no_track, so that text
                    // is left in place.
                    case Stopped:
                        resetSeekUi();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh here sets duration and position and restarts the
                    // once-a-second progress loop.
                    case Playing:
                        updateTrackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the adapter can show the new state of
                // the current row.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((PACKAGE_NAME + ".broadcast.POSITION_CHANGED").equals(action)) {
                // The seek bar and the current-time label both move to the broadcast position,
                // which defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(PACKAGE_NAME + ".extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ((PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String nowPlayingText = intent.getStringExtra(PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title shows something other than no_track; for example "Song A" arriving
                // after stop while the title reads "Song A" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!(PACKAGE_NAME + ".broadcast.TRACK_CHANGED").equals(action)
                    && (PACKAGE_NAME + ".broadcast.ERROR").equals(action)) {
                final String errorMessage = intent.getStringExtra(PACKAGE_NAME + ".extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Re-reads the seek bar each time, since onStop nulls it. When the service plays this list, it
     * sets max to the duration, shows position and total, restarts polling if playing, and
     * registers a new seek listener; otherwise it resets to the disabled no-track state.
     */
    private void updateTrackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view was found yet, no text was set, or
                // it reads no_track, so an error message or broadcast text stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int trackTime = audioService.getDuration();
                setTotalTime(trackTime != -1 ? TimeFormatter.format(trackTime) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A drag seeks the service only while it plays this list, but the time label follows
            // the drag in either case; a new listener replaces the previous one on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Central test for whether this screen's list is the one in the service; isSamePlaylist
     * decides, so a separate but matching list object counts as the same.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up if needed, since this can run from a broadcast after the field was
     * nulled.
     */
    private void resetSeekUi() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (repeatingTask != null) {
            repeatingTask.start();
        }
    }

    /**
     * Stopping only happens once currentTimeView is known, and it forces the label visible so a
     * stop mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (repeatingTask != null && currentTimeView != null) {
            repeatingTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The pause button shows only when playing and the service is on this list; for example
     * playing=true with another list in the service still shows the play button.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any mode other than SHUFFLE falls into SEQUENTIAL and gets the plain icon in the dimmer
     * secondary color; SHUFFLE only switches to the primary color and keeps the drawable already
     * set.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (mode) {
            default:
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat icon and differ only by color, secondary versus primary;
     * ONE_TRACK swaps to the repeat-one icon.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch(mode) {
            default:
            case OFF:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Both time setters look their view up once and then reuse it; a missing view makes them do
     * nothing.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is set even when no view exists; it is saved in the Bundle and compared with
     * no_track by the receiver and updateTrackUi.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * With -1 the primary color is the toolbar theme's contrast color, and it keeps its old value
     * if the theme id is 0; otherwise it is the given color. Secondary is the theme blended with
     * primary, or primary when there is no theme. Controls and text get primary, shuffle and
     * repeat get secondary until their indicators recolor them.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            final int toolbarTheme =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.contrastColor(ThemeUtils.themeContext(this,
                        toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.themeContext(this,
                    toolbarTheme), primaryColor);
        }

        final ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null)
            playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null)
            pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }

        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        final ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null)
            prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null)
            nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, so an earlier request is stored in
     * progressPending and replayed there.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending too keeps a later menu creation from restarting a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Order of sources: saved preference, then the playlist, then the service, then OFF. The saved
     * value defaults to OFF whenever getPrefs returns preferences, so the later sources are
     * reached only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default stored value and as the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PACKAGE_NAME + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws if the stored string names no RepeatMode; the default name is written back as
     * OFF when nothing is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on this screen's list and shuffles it when turning shuffle on; the service's
     * list gets the mode too and is shuffled on its own only when there is no screen list or
     * isEquivalentTo says they differ. Turning shuffle off does not reorder either list here. The
     * mode is then stored and a non-empty message toasted.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.isEquivalentTo(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The mode goes to the service, the screen list, the indicator and the stored preference, in
     * that order; null or empty messages show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this screen's list to the service and starts it at the list's current index,
        // or 0 with no list, so pressing play takes playback over from any other list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra(PACKAGE_NAME + ".extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra(PACKAGE_NAME + ".extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this list; otherwise only this
            // list's cursor moves and the rows are redrawn, with an error toast when there is no
            // list.
            if (isPlayingCurrentPlaylist()) {
                final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, each change toasted.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Type 1, 2 or 3 picks ringtone, notification or alarm and doubles as the storage-permission
     * request code, so onRequestPermissionsResult can map it back. Without the grant, a rationale
     * dialog or a direct request follows; with it, setSound runs now. For example type 2 with
     * permission granted calls setSound with TYPE_NOTIFICATION and clears the pending values.
     */
    private void prepareSetSound(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio544928.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Refuses with a toast when storage is not mounted, the row is invalid, the item is a live
     * stream, or a ringtone is asked for on a device without telephony; otherwise
     * SetRingtoneService gets the item, the list's folder and the type.
     */
    private void setSound(final int position, final int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Only the three RingtoneManager types have a name; any other type throws, and setSound is
     * only given those three by the callers in this class.
     */
    private String getSoundName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The row and type are kept while the system write-settings page for this package is open;
     * onActivityResult resumes with them, and a negative answer or cancel clears them.
     */
    private void showWriteSettingsDialog(final int settingType, final int position) {
        pendingType = settingType;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by which; a cancel by back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * The current index is moved before anything else, so the list points at the row even when no
     * service is bound. The item comes from the adapter; without it or the service nothing plays.
     * titleView is nulled to force a fresh lookup. When the connection has dropped, it rebinds
     * with the same intent and onServiceConnected then refreshes the UI.
     */
    private void playTrack(final int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        serviceIntent.putExtra(PACKAGE_NAME + ".extra.TRACK_INDEX", position);
        startService(serviceIntent);
        titleView = null;
        if (!playerBound) {
            playerBinding = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateTrackUi();
    }

    /**
     * Group id carries the action and item id carries the row, which onContextItemSelected
     * decodes. The info row needs an item; the ringtone row also needs telephony.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on group id with the row as item id. Groups 1 to 3 first check the write-settings
     * grant; 4 shares; 6 opens the info dialog; 11 to 19 act on the cache and player. Some groups
     * only build serviceIntent, which is started once after the switch; unknown groups go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent = null;
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        prepareSetSound(1, itemId);
                    } else {
                        showWriteSettingsDialog(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        prepareSetSound(2, itemId);
                    } else {
                        showWriteSettingsDialog(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        prepareSetSound(3, itemId);
                    } else {
                        showWriteSettingsDialog(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String nowPlayingText = buildNowPlayingText(audioItem);
                            // An item that yields no text falls back to "listening to" plus the
                            // app name, so shared text is never empty.
                            final String text = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to,
                                            AppDefaults.getAppName(this, defaultLabelId))
                                    : nowPlayingText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // onPrepareDialog for dialog 3 reads pendingItem and starts the fetch, so
                        // it must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Two PendingIntents get distinct request codes from IdGenerator, since
                        // PendingIntents with the same request code and matching intents are
                        // treated as one. The play intent carries row, list id, manager prefix,
                        // title and a PendingIntent that reloads the saved list, so the service
                        // can play the track once the download finishes.
                        final int playRequestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent(PACKAGE_NAME + ".audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(PACKAGE_NAME + ".extra.TRACK_INDEX", itemId);
                        playIntent.putExtra(PACKAGE_NAME + ".extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(PACKAGE_NAME + ".extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra(PACKAGE_NAME + ".extra.PLAYLIST_MANAGER_PREFIX",
                                Audio544928_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(PACKAGE_NAME + ".extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio544928_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra(PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent =
                                PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        PACKAGE_NAME + ".AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY", true);
                                downloadIntent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Download without autoplay, either directly or through an intent that is
                        // started after the switch.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent(
                                    PACKAGE_NAME + ".AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of this list
                // inside the service; other rows do nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0; in both branches the cached
                    // item's size is set to 0, and rows are redrawn only when something was done.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes through an intent when the cache service is not bound, or
                        // straight to the service when it is.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent(
                                    PACKAGE_NAME + ".AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI",
                                    audioItem.uri);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        return true;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and appends the URI for
     * remote items. With no title, the URI is used. For example, a title "Song" with artist "A"
     * and year "2001" gives "Song (A, 2001)". A non-empty result is then wrapped in the
     * listening_to string; an empty one stays empty.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // When an album is present it leads and the others follow, for example title
                // "Song", album "B", artist "A" gives "Song (B, A)"; with no album, the artist or
                // the year leads.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // A remote item's URI follows the text after one space, so a shared line also
                // points at the stream.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0
                ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // Refresh stores the scroll row first, so the expanded list can reopen at the same place.
        if (id == R.id.refresh) {
            saveListPosition();
            startPlaylistExpand();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String text = "";
            // Share text comes from the service when it has a track, with a remote item's URI
            // appended; otherwise from this list's current item. An empty result falls back to the
            // app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                final String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AppDefaults.getAppName(this, defaultLabelId));
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        }

        // An item not handled here goes on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544928_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when shareVisible, and removed otherwise.
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for a manager-backed list, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The shuffle and repeat submenu rows matching the current modes are checked each time the
        // menu opens, so choices made through the buttons show up there too.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem checkedShuffleItem = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        // Back from the settings page: if writing is now allowed and a request is pending,
        // prepareSetSound resumes it and may still ask for storage permission; otherwise the
        // pending values are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    prepareSetSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // The request code is the sound type from prepareSetSound. An empty result array, as when
        // the prompt is dismissed, sets nothing; the pending values are cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed list is refreshed on restart: EXPANDED status re-expands, SAVED
        // reloads with the one-day limit, any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reload();
            final PlaylistStatus status = Audio544928_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Null or empty text shows nothing; one Toast is created lazily and reused.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0)
            return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int windowColor, final int textColor) {
        // -1 means no window color, and the controls keep their background; the text color is
        // applied either way, and -1 there makes applyThemeColors use the toolbar theme.
        if (windowColor != -1) {
            themeColor = windowColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(themeColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Dialog 2 inflates a new trackInfoView each time it is created, and its OK and cancel clear
     * showingTrackInfo. Cancelling dialog 3 stops the running fetch and removes the dialog so the
     * next showDialog builds it again; with no task running, cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown: each section's heading,
     * divider and text show only when its text is non-empty, and an empty title becomes
     * track_has_no_title. For dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is set and the view has
                    // had a chance to lay out; a saved offset then lands in the same place.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // No pending item, as after the fetch was dropped, means nothing to fetch, so the
            // dialog is removed through the handler rather than while it is being prepared.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // A live stream whose URI is new gets a stats task whose listener reports back; a URI
            // equal to lastBadHtml skips the task and shows an empty result at once.
            if (item.source.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    final TrackLoadCallbacks.LoadListener listener = new Audio544928_StatsLoadListener(this, item);
                    final TrackLoadCallbacks htmlTask = new TrackLoadCallbacks(listener);
                    trackInfoTask = htmlTask;
                    htmlTask.execute(item.uri);
                    return;
                }
                showTrackInfo(item, LoadResult.empty());
                return;
            }

            pendingItem = item;
            // The callback clears the task and item, then on the main thread swaps the progress
            // dialog for dialog 2, using the item's own title when the metadata title is empty and
            // the item's description, with no shoutcast block.
            final MetadataTask.Callback listener = new MetadataTask.Callback() {
                @Override
                public void onLoaded(final String title, final String album,
                                              final String artist, final String year) {
                    trackInfoTask = null;
                    pendingItem = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            };
            if (item.isAsset()) {
                final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                trackInfoTask = assetTask;
                try {
                    final String uri = item.uri;
                    // A list still loading has no folder yet; its assets are in this one.
                    final String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                    // An empty or null folder leaves the bare URI as the asset path; otherwise it
                    // becomes folder/uri. If the file cannot be opened, info is shown from the
                    // item alone.
                    final String assetFile = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(getAssets().openFd(assetFile));
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Audio544928_ShowTrackInfoRunnable(this, item));
                    }
                    return;
                }
            }
            final MetadataTask metadataTask = new MetadataTask(listener);
            trackInfoTask = metadataTask;
            metadataTask.execute(item.uri);
        }
    }

    /**
     * Clears the task and pending item at once, then on the main thread removes the progress
     * dialog, fills the fields, resets the scroll to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * With a non-empty result the title becomes item title, a blank line, then the song title, for
     * example "Radio", blank line, "Tune", and the shoutcast text lists status, listeners, peak,
     * max and bitrate, one per line. Otherwise only the item title is used. Artist, album and year
     * are blanked in both cases.
     */
    private void setTrackInfo(final AudioItem item, final LoadResult result) {
        final String shoutcast;
        // The test against LoadResult.empty() is by reference, so an empty result counts only when
        // it is that same object.
        if (result != null && result != LoadResult.empty()) {
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcast = getString(result.status != 0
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
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Dialog 3 is over: the task and the item it was fetching for are let go. */
    void releaseTrackInfoCursor() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * onPrepareDialog(2) fills dialog 2's view from the trackInfo* fields when it is shown; new
     * fields are shown from the top.
     */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Dialog 2 is built anew, with a fresh view, by the next showDialog(2). */
    void createTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * gives for it exists on disk.
     */
    private boolean isCachedFileAvailable(final String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Started by each cache-service connection with audio set before execute. In the background it
     * checks each list item's cache entry against the files on disk and, when the player is bound,
     * against the player's state; onPostExecute redraws the rows if anything changed.
     */
    final class CacheSyncTask
                extends AsyncTask<Void, Void, Boolean> {
        Audio544928 audio;

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean changed = false;
            if (audio.playlist != null && audio.audioCacheService != null) {
                final boolean cacheReachable = NetworkUtil.canUseCache();
                final boolean canDownload = NetworkUtil.canDownload();
                if (audio.audioService != null) {
                    final boolean playlistIsCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row is treated as the playing one.
                    final AudioItem currentItem = playlistIsCurrent ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            final String source = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audio.audioCacheService.isTracked(source)) {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(source);
                                // A pinned item stays pinned only while the cache's storage is
                                // reachable and its cached file still exists on disk; otherwise
                                // the pin flag is cleared.
                                if (cacheItem.pinned) {
                                    if (!(cacheReachable && audio.isCachedFileAvailable(cacheItem.filename))) {
                                        audio.audioCacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReachable && audio.isCachedFileAvailable(cacheItem.filename)) {
                                        audio.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are sent to download only when a network is up.
                                // Live streams and items that cannot be downloaded are skipped.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && !(playlistIsCurrent && isCurrentItem)) {
                                    audio.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state the item is
                            // left as is. For example a service paused on row 3 marks row 3
                            // PAUSED.
                            if (playlistIsCurrent && isCurrentItem) {
                                final CacheItem.CacheState status;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                audio.audioCacheService.setItemStatus(source, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only pins are reconciled; items needing no change are
                    // skipped with continue, so changed is set only when a flag or state is
                    // written.
                    final int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            final String source = item.uri;
                            if (audio.audioCacheService.isTracked(source)) {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(source);
                                if (cacheItem.pinned) {
                                    if (cacheReachable && audio.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemFlag(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReachable && audio.isCachedFileAvailable(cacheItem.filename)) {
                                        audio.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task ran to the end and wrote a change; onCancelled does
         * nothing, so a cancelled sync leaves the list as drawn.
         */
        @Override
        protected void onPostExecute(final Boolean changed) {
            if (!isCancelled() && changed && audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
