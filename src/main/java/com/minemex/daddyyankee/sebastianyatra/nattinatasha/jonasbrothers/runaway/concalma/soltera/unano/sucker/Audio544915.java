/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback mostly by sending intents to AudioService, which it also binds to so it can read
 * player state directly. onStart binds the player and cache services and registers three local
 * broadcast receivers, and onStop undoes each of these, so the bound fields and receivers are live
 * only between those two callbacks. Loading, expanding and saving an expandable playlist go
 * through Audio544915_PlaylistManager as a service, and its PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts replace the playlist field and hand the new list to the player. Track details come
 * from background loaders shown through two managed dialogs, id 3 for progress and id 2 for the
 * result. Setting a track as a ringtone, notification or alarm sound passes a write-settings check
 * and a storage permission request before SetRingtoneService is started.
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
 * Listens to its own control buttons, to row taps and to context-menu creation from the adapter,
 * so every user action on the list and the control bar ends in one of this class's handlers.
 */
public class Audio544915 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;

    // Playlist items
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist that Audio544915_PlaylistManager has to
     * expand; it selects the asynchronous load path in onCreate, the save in onStop and the
     * refresh in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Taken from the binder in playerConnection and set to null in onDestroy; every use checks for
     * null, because until the first connection there is no service.
     */
    private AudioService audioService;
    /**
     * Last action-bar color reported by onToolbarSwatchReady; it becomes the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Each receiver field is non-null only between onStart and onStop, and null doubles as "not
     * registered", so onStart never registers a second copy and onStop unregisters only what it
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set first in onCreate, because onStart registers receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is made on every cache-service connection and cancelled in onStop; the task reads
     * this activity's fields from its background thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set on cache connect and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service first connects; the download and delete actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;

    // Track info
    private View trackInfoView;
    /**
     * The running track-info loader, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it; each result path clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track-info strings fill dialog 2: a null or empty value hides that whole row, and all of
     * them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the stream server's status lines built in showTrackInfo; local files set it to an
     * empty string so that row hides.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last stream address whose metadata fetch failed with a read or fetch error; isNewTrack
     * compares against it so that address is not fetched again. It is volatile so a write from
     * another thread is seen by the main thread, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched; while it is non-null the progress dialog belongs
     * on screen, and it is saved as a Parcelable so onCreate can tell that a load was in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Scroll offset of the details dialog; onSaveInstanceState refreshes it from the view, and
     * each new result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The last text passed to setTrackTitle, kept even when no title view exists; updateTrackUi
     * and the service receiver compare it with the no_track string to decide whether the title may
     * be replaced.
     */
    private String statusText;

    /**
     * Also used by saveListPosition and restoreListPosition to read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    // Icons
    private ImageButton playButton;
    /**
     * Play and pause buttons are cached because updatePlayPauseButtons toggles their visibility on
     * every state change.
     */
    private ImageButton pauseButton;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * One reused Toast, so quick repeated mode changes replace the shown text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors start at a fixed value and are replaced in applyThemeColors; the active color
     * marks controls in use and the inactive color marks shuffle and repeat while they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True only on a fresh launch that did not come from a notification; it is consumed once, by
     * onServiceConnected or refreshList, whichever sees a connected service and a playlist first.
     */
    private boolean autoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceBound is set when the player connects and bindPending as soon as a bind is requested;
     * together they keep onStart and playTrackAt from binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * True while the details dialog is open; OK and cancel clear it, and when it comes back true
     * in onCreate the playlist is loaded with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Feature switches for the context menu entries and for putting share on the action bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Stays -1 until onCreate resolves it; AppDefaults uses it to find the app name for share text
     * when no track text is available.
     */
    int defaultLabelId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh action;
     * startRefreshAnimation sets the spinner on it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null; onCreateOptionsMenu honors
     * it once the item exists, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Flipped by each blinkTask tick to alternate the current-time view.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread, so it posts to the main looper; loader
     * callbacks post through it to update dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();


    // Sound permissions
    private int permissionRequestCode = -1;
    /**
     * pendingTrackIndex and permissionRequestCode remember which track and which sound action wait
     * on a permission; -1 means none, and every ending path, granted or not, resets both.
     */
    private int pendingTrackIndex = -1;
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 when there is none; it
     * takes priority over autoPlay and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, both here
     * and in onRequestPermissionsResult. Without storage permission it either explains first, when
     * the platform says a rationale should be shown, or requests at once; the answer arrives in
     * onRequestPermissionsResult under the same code, which reads pendingTrackIndex. With
     * permission already granted it sets the sound now, so for example code 2 with track 4 calls
     * setTrackAsSound(4, TYPE_NOTIFICATION).
     */
    private void startSetSound(int requestCode, int trackIndex) {
        // Stored before any dialog appears, because the dialog listeners and the permission
        // callback read these fields, not this method's arguments.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which at this point still holds this
                                        // call's request code.
                                        ActivityCompat.requestPermissions(Audio544915.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        // Any button but OK, which the confirm dialog routes to
                                        // this same listener, drops the pending request so a later
                                        // result cannot act on a stale track.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code other than 1, 2 or 3 sets nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * On connect it reconciles this screen's playlist with the one the service holds, then
     * performs auto-play at most once; disconnect only clears the bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Drawn before the playlists are reconciled, so if the service holds another list this
            // shows the no-track state until a later update.
            updateTrackUi();

            // A track of this list left paused keeps the current time blinking, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks gets this list without being told to start.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over the general auto-play flag.
                // Both flags are cleared so the play happens only once per bind. Auto-play never
                // interrupts a track of this list that the service is already playing or holding.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    // Example: the service is paused on track 2 of this list, so nothing is
                    // restarted; if it is stopped or holds another list, track 0 starts.
                    if (audioService.isStopped() || !isPlayingThisPlaylist()) {
                        playTrackAt(0);
                    }
                    autoPlay = false;
                }
            }

            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes once it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag changes here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On each connection it points the cache at "audio_cache.dat", merges the per-activity file
     * "Audio544915_cache.dat" into it, and starts a CacheSyncTask to check cache entries against
     * the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio544915_cache.dat");
            // The activity field is set before execute because doInBackground reads the playlist
            // and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio544915.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // cacheService itself is left as it was, so code that checks it against null still
            // sees the last instance.
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. Stopping the task must
     * restore VISIBLE, which stopTimeBlink does.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // The view is found lazily by setCurrentTimeText, so a tick can arrive before it
            // exists. Starting with timeVisible false, the first tick hides the time and the
            // second shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ?
                        View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the player once a second and moves the seek bar and current-time text; it reschedules
     * itself only while the service reports playing, so a pause or stop ends the loop and
     * updateTrackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the player has none, so the text falls back to 0:00
                    // while the bar gets the raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The repost goes through the seek bar, and onStop sets the seekBar field to
                    // null, so a run after onStop updates nothing and ends the loop.
                    if (audioService.isPlaying()) {
                        // Check progress again later
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    //<editor-fold> Overrides
    @Override
    protected void setContentView() {
        // Called by the parent to install this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs on every showDialog call for a managed dialog. For id 2 it copies the track-info fields
     * into the details view; for id 3 it is where a metadata load actually starts, choosing a
     * stream loader, an asset loader or a URI loader from the item. Results always return through
     * showDialog(2) after removing dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 2 is the details dialog built in onCreateDialog.
            case 2:
                // trackInfoView exists only after onCreateDialog(2) has run, and the fields are
                // only meant to be shown while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        // A null or empty title shows the track_has_no_title string rather than a
                        // blank first row.
                        t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Hide/show rows as needed

                    View heading;
                    View line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each row has a heading, a divider line and a text view that are shown or
                    // hidden together; for example an empty artist sets all three artist views to
                    // GONE, and "Band" makes them visible with that text.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    // The shoutcast row holds the online status, listener counts and bitrate lines
                    // built in showTrackInfo, or an empty string for local files.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            // The restore is posted so the scroll runs after the new description
                            // has been laid out; the saved offset comes from trackInfoScrollY,
                            // which onSaveInstanceState filled in.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // Dialog 3 is the progress dialog; showing it with gettingTrackInfoItem set starts the
            // fetch, and with no item the dialog is simply removed.
            case 3:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Download metadata from remote stream
                        if (!isNewTrack(item.uri)) {
                            // The same address failed before with a read or fetch error, so no
                            // request is made and the details show with no server status.
                            showTrackInfo(item, LoadResult.empty());
                        } else {
                            gettingTrackInfoItem = item;
                            TrackLoadCallbacks.LoadListener c = new TrackLoadCallbacks.LoadListener() {
                                @Override
                                public void onLoaded(LoadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 keep the address as the bad one, so that it
                                    // is not asked again.
                                    if (code == TrackLoadCallbacks.ERROR_READ ||
                                            code == TrackLoadCallbacks.ERROR_FETCH) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            // Kept in trackInfoTask so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            TrackLoadCallbacks task = new TrackLoadCallbacks(c);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        // File metadata arrives as title, album, artist and year strings; the
                        // callback hands them to the main thread and shows the details dialog.
                        MetadataTask.Callback c = new MetadataTask.Callback() {
                            @Override
                            public void onLoaded(final String title, final String album,
                                                 final String artist, final String year) {
                                // Cleared first, so a cancel of the progress dialog arriving later
                                // finds no task and does nothing.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                // Posted through the main-thread handler so the dialog and field
                                // changes run on the UI thread, whichever thread calls onLoaded.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // removeDialog drops the managed progress dialog
                                            // entirely instead of hiding it, so it is not kept or
                                            // restored with this activity.
                                            removeDialog(3);
                                            // Falls back to the playlist's own title when the file
                                            // has none.
                                            trackInfoTitle = title != null && title.length() > 0 ?
                                                    title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // Local files carry no server status, so this row
                                            // hides.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            // showDialog(2) leads to onPrepareDialog case 2, which
                                            // fills the rows from the fields just set.
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are read through a file descriptor from the app's assets;
                        // other local items go to MetadataTask by URI.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(c);
                            trackInfoTask = task;
                            try {
                                String assetName = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "a" and location "b.mp3" give "a/b.mp3".
                                // A list still loading has no folder yet; its assets are in this one.
                                String folder = playlist != null ? playlist.folder : "Audio544915/playlist_0";

                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the catch below.
                                task.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                // On failure the details still show, with just the playlist title
                                // and description and no file metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(c);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to load, so the progress dialog is removed
                    // in a later main-thread step rather than during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds dialog 2 by inflating the details layout into an alert, and dialog 3 as an
     * indeterminate progress dialog whose cancel stops the running loader; any other id goes to
     * the parent.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up the rows
                // and the scroll view inside it.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // treated as open on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancels only when a loader is running; cancel(true) may interrupt it,
                        // and both fields are cleared so no late result reopens anything.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            Audio544915.this.removeDialog(3);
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
     * Cancels any running loader so its callback does not post results for a finished screen, then
     * drops the service reference; the unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the track-info state and the playlist and refresh flags; onCreate reads these keys
     * back, since onRestoreInstanceState only calls the parent.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a load is running, so its presence in onCreate means a load was in
        // progress.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // The scroll offset is read from the live view here, because this is the only
                // place the field is updated from the view.
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let a recreated screen keep the refresh action, its pending spinner and its
        // expandable load path even before the menu is built.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The saved keys are read back in onCreate, not here.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playlist's player state and current index each
        // time the screen leaves the foreground.
        saveListPosition();
        // Cleared here and set again only when a configuration change retains an instance.
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the parent builds the retained instance.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player service once, binds the cache service, registers the three broadcast
     * receivers and redraws the track controls; onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending is raised before bindService, so a second start or a playTrackAt before the
        // connection arrives does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and player type 0.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard, paired with the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Covers state, now-playing text, position, track change and error broadcasts from the
        // player, all handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.STATE_CHANGED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.POSITION_CHANGED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.TRACK_CHANGED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.ERROR");
            // Both receivers below use the same registration pattern on the local broadcast
            // manager created in onCreate.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone-set and ringtone-error broadcasts from SetRingtoneService go to
        // SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Loaded, not-loaded, saved, expanded and error broadcasts from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws with whatever service reference is held; with none, the controls show the disabled
        // no-track state.
        updateTrackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers, drops cached views and stops the spinner and the time blink.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save full playlist
        if (playlistExpandable && !Audio544915_PlaylistManager.isSaving(this)) {
            // Skipped while a save is already running, so two saves do not overlap.
            requestPlaylistSave();
        }

        // Cancelled before unbinding, so its loop stops at the next item check and onPostExecute
        // skips the adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);

        // Unbinding when bound or still connecting. bindPending is reset too, so the next onStart
        // binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Each receiver is unregistered and nulled, which lets onStart register a fresh one next
        // time.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next setTrackTitle and updateTrackUi look the views up again; a
        // null seekBar also ends progressRunnable's loop.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so no spinner request carries over to the next menu.
        stopRefreshAnimation();
        // A paused track's blink stops too; the next bind starts it again.
        stopTimeBlink();
    }

    /**
     * Inflates the menu, places or removes share, and keeps or removes refresh; a spinner asked
     * for before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // SHOW_AS_ACTION_ALWAYS needs an icon, so the share icon is set along with it.
        if (shareInActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // MenuItem.SHOW_AS_ACTION_ALWAYS puts share on the action bar.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set only here, so startRefreshAnimation can find it from now on.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent's three-argument overload receives the inflater and menu with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat radio items to match the stored modes, for example REPEAT_MODE
     * "ONE_TRACK" checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;

        // Set selected shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                menuItem = submenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set selected repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off is the default id, so OFF and any mode the switch does not list
                // both check the "off" item.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for unknown items and for the two shuffle items, so those also reach the
     * parent handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The position is saved first because expansion rebuilds the list and refreshList
                // scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();

                handled = true;
                break;

            // Stop is sent as an intent to the service's stop action rather than as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The text comes from the service's now-playing text when it has a track, with the
            // stream address appended for remote items; otherwise from the playlist's current
            // item; otherwise it names the app. For example a now-playing text "Song A" on a
            // remote item gives the listening_to text for "Song A", a space and the item's
            // address.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The service's no_track text is not shared as if it were a song title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // formatTrackText already wraps its result in the listening_to string, or
                    // returns "" when the item has nothing to name.
                    text = formatTrackText(playlist.getCurrentItem());
                }
                // Both earlier branches can leave the text empty, so this fallback always produces
                // something to share.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, defaultLabelId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                handled = true;
                break;

            // The menu passes no toast text, so the mode changes silently.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act only when a playlist exists; otherwise the parent handler gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Items with id -1 carry no track index, so they go to the parent.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action and the item id carries the track index, matching how
        // onCreateContextMenu adds items.
        int type = item.getGroupId();

        switch (type) {
            // Groups 1, 2 and 3 need the write-settings permission first on newer platforms;
            // startSetSound then checks storage permission. For example group 3 with write access
            // granted calls startSetSound(3, id), which sets TYPE_ALARM.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            // Shares one row's text, falling back to the app name when the item has nothing to
            // name; a missing item or playlist shows an error toast and sends nothing.
            case 4:
                if (shareEnabled) {
                    Intent share = null;

                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(id);
                        if (item2 != null) {
                            String text = formatTrackText(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, defaultLabelId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            // Group 6 opens track info: the field is set before showDialog(3), whose preparation
            // starts the load for that item.
            case 6:
                if (this.playlist != null) {
                    // This local shadows the field of the same name, which is assigned from it on
                    // the next line.
                    AudioItem gettingTrackInfoItem = this.playlist.getItem(id);
                    if (gettingTrackInfoItem != null) {
                        this.gettingTrackInfoItem = gettingTrackInfoItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a track and attaches a PendingIntent that starts the player on that track;
            // the cache service receives it with the download request. Live streams and items that
            // are not downloadable are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(id);

                    // Download, then autoPlay
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since intents that differ only in extras and share a request code
                        // resolve to the same PendingIntent.
                        int reqId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item2.title;
                        // The play intent names the track index, player type 0, the playlist id,
                        // the manager's preferences name and, when known, the title.
                        Intent play = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.audio.action.PLAY",
                                null, this, AudioService.class);
                        play.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TRACK_INDEX", id);
                        play.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            play.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        play.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio544915_PlaylistManager.getPreferencesName());

                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TITLE", title);
                        }

                        // A second PendingIntent, with its own request code, lets the receiver
                        // reload this screen's playlist file before playing.
                        Intent refresh = Audio544915_PlaylistManager.createLoadIntent(this,
                                "Audio544915_playlist.json");
                        play.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), refresh, 0));

                        PendingIntent intent = PendingIntent.getService(this, reqId, play, 0);

                        if (intent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent with the same address and the autoplay PendingIntent
                            // starts AudioCacheService.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri,
                                        false, true, intent);
                            } else {
                                // The cacheService isn't bound yet
                                Intent download = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI",
                                        item2.uri);
                                download.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY", true);
                                download.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY_INTENT",
                                        intent);
                                startService(download);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads only, with AUTOPLAY false on the intent path; live streams and
            // non-downloadable items are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(id);

                    if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri);
                        } else {
                            // The cacheService isn't bound yet
                            Intent download = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI",
                                    item2.uri);
                            download.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the item is ignored.
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem item2 = this.playlist.getItem(id);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen row.
            case 14:
            case 15:
                playTrackAt(id);
                break;

            // Pause and stop below act only when the service holds this playlist and the chosen
            // row is its current track; startPosition and auto-start are reset before the intent.
            case 16:
                if (audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;

            case 17:
                if (audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;

            // Resets a track: the current track of this list is also seeked to 0, and any track
            // has its recorded cache size set to 0 when the cache service is bound; the rows
            // redraw only when something changed.
            case 18:
                boolean update = false;

                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(this.playlist.getItemUri(id), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(this.playlist.getItemUri(id), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI",
                                    item2.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }
                break;
            default:
                // Any other group belongs to the parent; every group handled above returns true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //</editor-fold>

    //<editor-fold> Callbacks
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 is handled here; every code also reaches the parent afterwards.
        switch (requestCode) {
            case 50:
                // Request code 50 comes back from the write-settings screen. The result code is
                // ignored and the permission is checked again directly, because that screen
                // reports no useful result.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        startSetSound(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from startSetSound and map to ringtone, notification and alarm; only the
     * first grant result is checked, and an empty array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, granted or denied, so no stale track index survives.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When an expandable list's screen restarts, the ad is reloaded and the manager's status
     * chooses the next step: EXPANDED expands again, SAVED loads the saved file if it is within
     * the cache age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audio544915_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(Audio544915_PlaylistManager.MAX_PLAYLIST_CACHE_AGE_MILLISECS);
            }
        }
    }

    /**
     * Sets up the controls and list, restores track-info state, reads launch extras, decides
     * auto-play and then either requests an asynchronous playlist or builds a fixed one at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio544915_activity_title);

        // Inflate music control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            // A stub that inflates nothing is hidden so it takes no space.
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Attach listeners
        if (playButton == null) {
            // The play and pause buttons are cached in fields; the other buttons are only given
            // this activity as their click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it stays -1 only until this point.
        if (defaultLabelId == -1) {
            defaultLabelId = AppDefaults.getDefaultLabelId(this);
        }

        boolean showingDialog = false;

        // A non-null bundle means recreation, so the track-info fields and flags saved in
        // onSaveInstanceState are read back.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a load was in progress, which leads to a max-age-0 playlist load
            // below.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent has no "AutoPlayTrack" extra.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // For example a fresh launch from the launcher gives true, while a rotation (bundle
        // present) or a launch from the notification gives false.
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, no new request is made and this screen waits for
        // its broadcast.
        if (Audio544915_PlaylistManager.isLoading(Audio544915.this)) {
            if (savedInstanceState == null) {
                // Chained assignment, so both flags take the expandability result; on recreation
                // the saved values are kept instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio544915_track_types,
                        R.array.Audio544915_track_files);
            }
            // The spinner shows only for expansion, not for a plain load.
            if (Audio544915_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio544915_track_types,
                    R.array.Audio544915_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track-info dialog is open or loading, the load uses a max age of 0
                // instead of the cache limit.
                requestPlaylistLoad(showingTrackInfo || showingDialog ?
                        0L :
                        Audio544915_PlaylistManager.MAX_PLAYLIST_CACHE_AGE_MILLISECS);
            } else {
                // A fixed playlist is built at once from the resource arrays, with assets under
                // "Audio544915/playlist_0" and the stored shuffle and repeat modes, and
                // refreshList attaches it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio544915/playlist_0";
                expander = expander.withResources(this,
                        R.array.Audio544915_track_files,
                        R.array.Audio544915_track_titles,
                        R.array.Audio544915_track_descriptions,
                        R.array.Audio544915_track_types);
                expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad, if needed
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout may be null if the layout has no such view; AdLoader receives it as found.
        AdLoader.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no color is known yet, so applyThemeColors derives one from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Retries the content ad into the same layout when the parent reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //</editor-fold>

    //<editor-fold> UI
    private void applyThemeColors(int toolbarColor) {
        // With -1 the active color is the contrast color of the toolbar theme, and it stays
        // unchanged when no toolbar theme is set; any other value is used directly.
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarColor = ThemeUtils.contrastColor(ThemeUtils.themeContext(this, themeRes));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }
        // The inactive color starts equal to the active one and becomes a blend of the toolbar
        // theme with it when a theme exists.
        inactiveColor = activeColor;

        int defThemeRes = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (defThemeRes != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeContext(this, defThemeRes), activeColor);
        }

        // Play, pause, prev, next, the title and both times use the active color.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive; updateShuffleIcon and updateRepeatIcon recolor them
        // once the modes are known.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int titleColor) {
        // -1 means no swatch color, so the controls' background stays as it is.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The title color becomes the active color, and -1 falls back to the theme.
        applyThemeColors(titleColor);
    }

    /**
     * Puts the progress layout into the refresh item, or, with no item yet, records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view if there is an item and always clears any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }
    //</editor-fold>

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row, so the tap is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * The item id of every entry is the row index and the group id is the action, which
     * onContextItemSelected decodes. Group 6 is info, 1 ringtone, 2 notification, 3 alarm, 4
     * share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int location) {
        // No playlist or an index outside it gives an empty menu.
        if (playlist == null || !playlist.isValidIndex(location)) {
            return;
        }

        // Find the item
        AudioItem item = playlist.getItem(location);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, location, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone, as reported by hasPhone.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, location, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, location, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, location, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, location, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds "title (album, artist, year)", adding only the parts present, then the address for
     * remote items, all wrapped in listening_to. For example title "Song", artist "Band" and no
     * album or year give "Song (Band)"; with no title but an address, the address alone is used; a
     * null item gives "".
     */
    private String formatTrackText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String name = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            String location = item.uri;

            if (name != null && name.length() > 0) {
                nowPlaying = name;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets appear only when at least one of album, artist or year is present.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            // Inside the album branch hasAlbum is true, so the separator before
                            // the year is always ", ".
                            nowPlaying += (hasAlbum || hasArtist ? ", " : "") + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Remote items also carry their address so a shared text can be followed.
                if (item.isRemote()) {
                    nowPlaying += (nowPlaying.length() > 0 ? " " : "") + item.uri;
                }
            } else if (location != null && location.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        // The text is wrapped in the "listening to" string. An item with nothing to name gives an
        // empty text, so that the callers share the app's name instead.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Fills the track-info fields for a stream: the playlist title, a blank line and the current
     * song title, then server status lines from the result. It clears the loader state at once and
     * does the UI work in a main-thread step.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String extra;
                    // LoadResult.empty() is compared by identity as the "no data" marker, and such
                    // a result shows only the title.
                    if (result != null && result != LoadResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With song title "Live Set" the title row reads the item title, two line
                        // separators, then "Live Set"; an empty song title leaves the item title
                        // alone.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    nl + nl +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status reads as online; the current and unique listener counts
                        // share one line, followed by peak, max and bitrate lines.
                        extra = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        extra = "";
                    }
                    trackInfoShoutcast = extra;

                    // Artist, album and year are blanked so those rows hide in the details dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            // SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current
            // drawable and uses the active color; any other value falls back to the inactive icon.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's list and on the service's list, shuffling each when turning
     * shuffle on, then updates the icon, stores the mode under PLAYLIST_MODE and shows the toast
     * text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastOverride) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or the two are
                // not equivalent.
                if (playlist == null || !audioPlaylist.isEquivalentTo(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        // Button taps pass a message; menu choices pass null and stay silent.
        if (toastOverride != null && toastOverride.length() > 0) {
            showToast(toastOverride);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            int color;

            // OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
            // the repeat icon active; other values fall back to the inactive repeat icon.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(Audio544915.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the service first, then this screen's list, the icon and the REPEAT_MODE preference,
     * with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastOverride) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastOverride != null && toastOverride.length() > 0) {
            showToast(toastOverride);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button it receives; back
        // or a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean shouldShowPause) {
        // Pause is shown only when asked and the service holds this playlist; exactly one of the
        // two buttons is visible when both exist.
        boolean doShow = shouldShowPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doShow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doShow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null gives false, so no fetch is made; for example an address equal to lastBadHtml also
     * gives false and shows empty stream info instead.
     */
    private boolean isNewTrack(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Records the pending action, then offers the system write-settings screen for this package;
     * its return comes through onActivityResult with code 50, which resumes startSetSound.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker"));
                                // Request code 50 matches the case in onActivityResult.
                                startActivityForResult(i, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when the service holds a list that counts as the same playlist as this screen's,
     * whatever the player state; every shown caller reads it that way.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && (
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound needs external storage in the mounted state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Copies the service's position into the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service's list is this screen's own object, the index step is skipped
                // and only the player state carries over.
                if (!current.equals(playlist)) {
                    // A service playing a different playlist is left alone.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service's current index no longer points at the item actually
                    // playing, the playing item is looked up in the new list, first as an item and
                    // then by address; for example a track at index 3 before reordering may be
                    // found at index 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so the UI reads the right
                // state from it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the disabled no-track state unless the service holds this playlist; otherwise it fills
     * the seek bar, times and title from the service and restarts the progress loop while playing.
     */
    private void updateTrackUi() {
        // Looked up again each time because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Rows redraw so no row still looks current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // A service holding this list with no current track shows an enabled bar at 0 and
                // leaves the rest unchanged.
                if (audioService.hasCurrentTrack()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);
                    // The title comes from the service only when no title is shown yet or it reads
                    // no_track, so an error or stream text set by the receiver is not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second polling in progressRunnable.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the player only while it holds this playlist; the time text
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows pause while playing and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Writes to this activity's own preferences file: listIndex from the first fully visible row
     * (0 when none is), and the playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        // Save list position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Missing keys give OFF; valueOf throws IllegalArgumentException for a stored name that is not
     * a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatPreference() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(name);
        }

        return repeat;
    }

    /**
     * The preference wins whenever the file is available; only a null preferences object falls
     * back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatPreference();

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Missing keys give SEQUENTIAL; valueOf throws IllegalArgumentException for a stored name that
     * is not a ShuffleMode.
     */
    private Playlist.ShuffleMode loadShufflePreference() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(mode);
        }

        return shuffle;
    }

    /**
     * Same fallback order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShufflePreference();

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int v = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(v);
            }
        }
    }

    /**
     * Hands the current list to the manager through its static setter before starting the SAVE
     * action, so the service finds it when it runs; the file is "Audio544915_playlist.json".
     */
    private void requestPlaylistSave() {
        Intent save = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.action.SAVE",
                null, this, Audio544915_PlaylistManager.class);
        save.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME", "Audio544915_playlist.json");

        Audio544915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Asks the manager to load the saved file, accepting it only within maxAge milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent load = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.action.LOAD",
                null, this, Audio544915_PlaylistManager.class);
        load.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME", "Audio544915_playlist.json");
        load.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Builds a base list with the asset path, refresh mode and stored modes, gives it to the
     * manager, and sends the resource array ids so the service expands the tracks and saves the
     * result; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio544915_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio544915/playlist_0";
        expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio544915_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio544915_track_files);
        expand.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio544915_track_titles);
        expand.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio544915_track_descriptions);
        expand.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio544915_track_types);
        expand.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME",
                "Audio544915_playlist.json");
        // With save-after-expanding set, the PLAYLIST_EXPANDED handler does not request a save of
        // its own.
        expand.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expand);

        startRefreshAnimation();
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons see the latest
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Both time setters find their view lazily and do nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other type.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameId);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and a phone
     * when the type is ringtone; each failure shows its own toast. On success SetRingtoneService
     * gets the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                    ringtoneService.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneService.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneService);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches an adapter for the current list or gives the list to the existing one, scrolls to
     * the saved row, and then may start auto-play once the service is connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio544915));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is preparing, or is paused on a different
                // playlist; for example a service paused on this same list is left as it is.
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track is consumed even when it was not played.
                autoPlayTrack = -1;
            } else if (autoPlay) {
                boolean serviceHasThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With neither auto-play request pending there is nothing to clear.
                return;
            }
            autoPlay = false;
        }
    }

    /**
     * Marks the row as current, then, when the adapter has an item there and the service is known,
     * hands the list to the service and starts its PLAY action for that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // The service always gets this screen's list first, so the index in the intent refers
            // to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent play = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            play.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TRACK_INDEX", index);
            startService(play);
            // Dropped so updateTrackUi takes the new track's title from the service.
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                // Not yet bound, so the same play intent is also used to bind; playerConnection
                // then draws the UI.
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackUi();
            }
        }
    }

    private void stopTimeBlink() {
        if (blinkTask != null) {
            // The blink stops only when the time view exists, and the view is left visible.
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play uses the list's current index, or 0 without a list, and hands the list to the
        // service first.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent play = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                play.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYER_TYPE",
                        0);
                startService(play);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // While the service holds this list, prev and next go to the service; otherwise only
            // the local current index moves and the rows redraw.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap toggles between sequential and shuffle and shows a toast naming the new
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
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
            }
        }
    }

    /**
     * Walks every playlist item in the background and brings its cache entry in line with the disk
     * and, when the player is connected, with the player's state; it returns true when any entry
     * changed, so the rows redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the playlist and both services through it.
         */
        Audio544915 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean doUpdate = false;

            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run, so every item is judged against the same network state.
                boolean cacheReachable = NetworkUtil.canUseCache();
                boolean canDownload = NetworkUtil.canDownload();

                if (activity.audioService != null) {
                    // Playback state is applied only when the service holds this playlist.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list the empty item stands in, and isCurrent is only used
                    // together with playing, so no item of this list is treated as current.
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileSpec = item.uri;

                        // Compared per item to find the one row the player is on.
                        boolean isCurrent = item.isSameAs(playingItem);

                        // Only entries the cache already tracks are checked or changed.
                        if (activity.cacheService.isTracked(fileSpec)) {
                            CacheItem cache = activity.cacheService.getItem(fileSpec);

                            // Only touch items in the cache
                            if (cache.pinned) {
                                // Make sure file exists
                                boolean exists = cacheReachable &&
                                        activity.cacheService != null &&
                                        cache.filename != null && cache.filename.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cache.filename)).exists();
                                if (!exists) {
                                    // Unpin item if file gets deleted
                                    activity.cacheService.setItemFlag(fileSpec, false);
                                    doUpdate = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure file was not deleted
                                boolean exists = cacheReachable &&
                                        activity.cacheService != null &&
                                        cache.filename != null && cache.filename.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cache.filename)).exists();
                                if (exists) {
                                    // Pin item if file exists
                                    activity.cacheService.setItemFlag(fileSpec, true);
                                } else {
                                    // Mark item as uncached if file is missing
                                    activity.cacheService.setItemStatus(fileSpec, CacheItem.CacheState.NONE);
                                }
                                doUpdate = true;
                            }

                            // QUEUED items start downloading here; PLAYING and STREAMING entries
                            // that are not the current track of this list become STOPPED.
                            CacheItem.CacheState currentStatus = cache.state;

                            // Queued items are downloaded only when downloading is possible (a
                            // network is up), and never for disabled items or live streams.
                            if (canDownload && currentStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) {
                                if (!playing || !isCurrent) {
                                    // Item is not actually playing
                                    activity.cacheService.setItemStatus(
                                            fileSpec, CacheItem.CacheState.STOPPED);
                                    doUpdate = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused; any other state leaves it alone.
                        if (playing && isCurrent) {
                            // Update CacheService status based on Player status
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(
                                            fileSpec, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(
                                            fileSpec, CacheItem.CacheState.PLAYING);
                                }
                                doUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(
                                        fileSpec, CacheItem.CacheState.PAUSED);
                                doUpdate = true;
                            }
                        }
                    }
                } else {
                    // No active track, so look for cached files and verify if they're still there

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileSpec = item.uri;

                        if (activity.cacheService.isTracked(fileSpec)) {
                            CacheItem cache = activity.cacheService.getItem(fileSpec);

                            if (cache.pinned) {
                                // Make sure file still exists
                                boolean exists = cacheReachable &&
                                        activity.cacheService != null &&
                                        cache.filename != null && cache.filename.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cache.filename)).exists();
                                if (!exists) {
                                    // Unpin item if file gets deleted
                                    doUpdate = true;
                                    activity.cacheService.setItemFlag(fileSpec, false);
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure file was not deleted
                                boolean exists = cacheReachable &&
                                        activity.cacheService != null &&
                                        cache.filename != null && cache.filename.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cache.filename)).exists();
                                if (exists) {
                                    // Pin item if file still exists
                                    activity.cacheService.setItemFlag(fileSpec, true);
                                } else {
                                    // Mark item as uncached if file was deleted
                                    activity.cacheService.setItemStatus(fileSpec, CacheItem.CacheState.NONE);
                                }
                                doUpdate = true;
                            }
                        }
                    }
                }
            }

            // Boxed into a Boolean for onPostExecute.
            return doUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean update = (Boolean) o;

            // A cancelled task, for example one stopped by onStop, skips the redraw.
            if (!isCancelled() && update) {
                RecyclerView listView = activity.recyclerView;
                if (listView != null) {
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces this screen's list and
     * is handed to the player, a missing saved list triggers expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, while the comparison still uses the old
                // list; a service with no list also counts as active.
                boolean activePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from the preferences so a loaded file cannot override the user's
                // current choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list is passed through the manager's static holder, not in the broadcast.
                Playlist newPlaylist = Audio544915_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and state into the
                    // new list before the adapter sees it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // We've received an updated copy of Playlist, so save it to disk
                    requestPlaylistSave();

                    // Only a service that was on this playlist, or on none, is given the new list.
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateTrackUi();

                    // Restarts the paused-time blink, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There's no saved copy of Playlist, so load the Resource Playlist, then save it
                expandPlaylist();
            } else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save, because the expansion was
                // requested with save-after-expanding.
                boolean activePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio544915_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops here even when no list came back.
                stopRefreshAnimation();
            } else if (!"com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio544915.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached for ERROR broadcasts; valueOf throws IllegalArgumentException for a
                // status name that is not a PlaylistStatus.
                String status = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner; other statuses
                    // are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Mirrors player broadcasts into the controls, but only while the service holds this playlist,
     * so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.STATE");
                // valueOf throws if the STATE extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);

                switch (state) {
                    // Stopped resets the bar and time, shows play, stops the blink, and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's text, the pause button and a zeroed bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing does a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updateTrackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows play and blinks the current time until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the current row's look follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a stopped player blanks the title instead, unless
                // the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.TRACK_CHANGED".equals(action)
                    && "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.ERROR".equals(action)) {
                // Reached for ERROR broadcasts; the message replaces the title, and a missing
                // message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
