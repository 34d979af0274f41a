/*
 * Runs an audio playlist screen: it builds or loads a Playlist, lists it through PlaylistAdapter,
 * and turns button and context-menu actions into intents for AudioService and AudioCacheService,
 * which are bound in onStart and released in onStop. Local broadcasts from the service and from
 * Audio545009_PlaylistManager come back through the inner receivers to update the seek bar, title,
 * buttons and rows. The playlist field is shared by all these paths. It is replaced when the
 * manager reports a loaded or expanded list, then synced to the service and the adapter. Shuffle
 * and repeat modes live in shared preferences, and track info flows from progress dialog 3 into
 * dialog 2.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the adapter rows. Every user action on the list or the controls
 * therefore ends in onClick, onItemClick, onCreateContextMenu or onContextItemSelected below.
 */
public class Audio545009 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Starts at -1 and is filled once in onCreate from AppDefaults. The share paths pass it to
     * AppDefaults.getAppName when a track yields no text of its own.
     */
    int defaultLabelId = -1;

    /**
     * Holds the toolbar swatch from onToolbarSwatchReady, which also paints the music controls
     * background with it; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection on connect and cleared on disconnect; audioCacheService itself
     * is not cleared on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created anew each time the cache service connects and cancelled, then dropped, in onStop, so
     * at most one sync started by this activity is referenced at a time.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState for the text fields and the scroll view.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * The track-info fields below hold dialog 2's content. They are written by showTrackInfo or
     * the metadata callback before showDialog(2), and they are saved and restored through the
     * instance bundle, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending. onPrepareDialog(3)
     * reads it to start the lookup, and when it is restored from the bundle onCreate loads the
     * playlist with a zero max age.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup behind dialog 3. Cancelling dialog 3, onDestroy and the completion
     * callbacks clear it; the dialog's cancel listener only acts while it is non-null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the playlist goes through Audio545009_PlaylistManager (load, expand, save) rather
     * than being built in onCreate from resource arrays. It is saved in the bundle and gates the
     * saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service exist.
     * onServiceConnected and refreshList clear it after acting; onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options-menu refresh item, which carries the spinner. It is null before
     * onCreateOptionsMenu runs and when the menu has no refresh action, in which case the spinner
     * request is kept in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null. onCreateOptionsMenu shows
     * the spinner once the item exists; the flag also survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh entry. Set when the playlist is expandable, and saved and
     * restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * The sound request and row that await a permission or settings prompt. -1 in both means
     * nothing is pending; every prompt outcome and onRequestPermissionsResult reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart; the play intents built here pass a
     * PLAYER_TYPE of 0 rather than this field.
     */
    @NonNull
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * True while dialog 2 should show track info. The dialog's OK button and cancel clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. It is replaced by the manager receivers, or built directly in
     * onCreate, and may be swapped for the service's own instance in onServiceConnected.
     */
    private Playlist playlist;

    private AudioCacheApi cacheApi;

    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved in the
     * bundle and compared against the no_track caption to decide whether a title may be
     * overwritten or cleared.
     */
    private String statusText;

    /**
     * These views are looked up lazily on first use. onStop nulls seekBar and trackTitleView, and
     * playTrackAt nulls trackTitleView, so a later call looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both colors start at a fixed value and are replaced by applyThemeColors, which runs at the
     * end of onCreate and again when a toolbar swatch is ready. The indicators use primaryColor
     * when a mode is active and secondaryColor when it is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set by the connection callback. bindRequested marks a bind in flight, so
     * that onStart does not issue a second bindService before the first connects; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers, and the options-menu share
     * item. All are true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinkTask run, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Built when the activity is constructed. Background metadata callbacks post their dialog work
     * through it, so removeDialog and showDialog run on its thread.
     */
    private final Handler handler = new Handler();

    /**
     * A stream uri for which no lookup is started: isNewHtml returns false for it, and dialog 3
     * then shows the item with an empty result. It is carried across recreation under the same
     * bundle key in onCreate and onSaveInstanceState.
     */
    volatile String lastBadHtml;

    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * A row index taken from the launching intent's AutoPlayTrack extra; -1 means no request. It
     * is consumed by onServiceConnected or refreshList, whichever finds both the playlist and the
     * service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Once bound, this connection takes the service from the binder, adopts or seeds its playlist,
     * honours any pending auto-play request and redraws the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceReference.get() can yield null, which is why every later step checks
            // audioService before using it.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // The controls are redrawn first, so the seek bar, times and title reflect the
            // service's state before any playlist change below.
            refreshPlaybackUi();

            // A service that is paused on this playlist makes the current-time label blink, as the
            // Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }

            // An empty service receives this list without auto-start. If the service holds the
            // same playlist, its instance replaces the local one, so index and player state match
            // what is playing. A service playing some other playlist is left as it is.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // The adapter gets the service's instance too, so the rows show the
                        // current track of the adopted list.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack is cleared after use so the request runs only once. autoPlayFirst
                // is cleared too, because a track has now been started.
                if (autoPlayTrack >= 0)
                {
                    // For example, an intent with AutoPlayTrack 2 starts row 2 here as soon as the
                    // bind completes, provided refreshList has not consumed the request first.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn after binding, because getShuffleMode and getRepeatMode
            // can fall back to the service when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, this connection points the cache at the shared file, folds in the per-activity
     * file, and starts a CacheSyncTask to reconcile the rows with the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The current file is set before the merge, and the sync task starts only after both
            // calls, so it reads the merged entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio545009_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this field, so it must be
            // set before execute.
            cacheSyncTask.activity = Audio545009.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // Only cacheApi is dropped here. audioCacheService keeps its last reference, which the
            // context-menu handlers still test for null.
            cacheApi = null;
        }
    };

    /**
     * While a track is paused, this task toggles the current-time label. stopBlinking halts it and
     * leaves the label visible.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
    {
        @Override
        public final void run()
        {
            // timeCurrentView stays null until setCurrentTime has looked it up, so a blink before
            // then does nothing.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service is playing, so the bar and label advance once
     * a second. When playback stops, the chain ends, and refreshPlaybackUi starts it again on the
     * next play.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar == null)
            {
                return;
            }

            // For example, 83000 ms would be shown as formatted by TimeFormatter, and the bar gets
            // the same value, matching the max set from getDuration.
            int songPos = audioService.getCurrentPosition();
            if (songPos != -1)
            {
                seekBar.setProgress(songPos);
                setCurrentTime(TimeFormatter.format(songPos));
            }
            else
            {
                // For -1 the bar is given -1, which ProgressBar clamps to its minimum of 0, and
                // the label reads 0:00.
                seekBar.setProgress(songPos);
                setCurrentTime("0:00");
            }
            // Rescheduling only while playing stops the loop on pause or stop without an explicit
            // removeCallbacks.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item, e.g. "Title (Artist, Album, 1999) uri", with parts left
     * out when empty. Without a title, the text is the uri, if there is one. A non-empty text is
     * wrapped in the listening_to string resource, an empty one is returned as it is; the uri is
     * appended only when the item has a shareable uri.
     */
    private String describeItem(@Nullable AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present go in the parentheses, comma-separated in the order
                // artist, album, year. For example, title "Song" with album "A" and year "2000"
                // but no artist gives "Song (A, 2000)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    message = title + " (";
                    if (hasArtist)
                    {
                        message += artist;
                        if (hasAlbum)
                        {
                            message += ", " + album;
                        }
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        message += album;
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        message += year;
                    }
                    message += ")";
                }
                else
                {
                    message = title;
                }

                if (item.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else
            {
                // Without a title, the uri alone becomes the text, whether or not the item is
                // remote.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    message = item.uri;
                }
            }
        }

        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * The request code and track index are stored before any permission prompt. The callbacks that
     * run after the prompt read them back from these fields, not from the arguments.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // These must be written before any prompt, because the rationale dialog's listener reads
        // pendingRequestCode, not the argument.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without write access to external storage, the permission is requested first. The sound
        // is set later in onRequestPermissionsResult, using the stored pendingTrackIndex.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // With a rationale due, the user confirms a dialog first. OK goes on to the system
            // request, while Cancel or dismissal clears the pending pair, so no later callback
            // acts on it.
            boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowPermissionRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code comes from the field because this
                                        // listener runs after the method has returned.
                                        ActivityCompat.requestPermissions(Audio545009.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The result comes to onRequestPermissionsResult with the same code, 1 to 3, which
                // maps it back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (requestCode)
            {
                // These cases mirror onRequestPermissionsResult; a code outside 1 to 3 sets
                // nothing, but still clears the pending pair below.
                case 1:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The pair is cleared after an immediate set, so a later stray permission result
            // cannot replay it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio545009_PlaylistManager to load the saved playlist JSON, passing the age limit in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver rebuild the list through expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.action.LOAD",
                null, this, Audio545009_PlaylistManager.class);
        loadIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME",
                "Audio545009_playlist.json");
        loadIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the dialog-2 fields from a stream item and its listener stats, or from the item alone
     * when the result is null or empty, then swaps progress dialog 3 for dialog 2. The lookup
     * state is cleared first, so a later cancel of dialog 3 finds no task.
     */
    void showTrackInfo(@NonNull final AudioItem item, @Nullable final LoadResult result)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            // The dialog work is posted through handler, so the swap runs on the handler's thread
            // even when a lookup finishes on a worker thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // The empty result is compared by reference with LoadResult.empty(), and it
                    // leaves only the item's title and description.
                    if (result != null && result != LoadResult.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            // For example, item title "Radio X" with song "Live Set" gives "Radio
                            // X", a blank line, then "Live Set".
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow on separate lines.
                        shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastInfo += sep + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastInfo += sep + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastInfo += sep + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Stream stats carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog(2), because onPrepareDialog fills the view
                    // only while this flag is true.
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Lets go of the track-info lookup behind dialog 3 (its task and item) and dismisses dialog 3.
     */
    void releaseTrackInfoCursor()
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        removeDialog(3);
    }

    /**
     * Fills dialog 2's view from the track-info fields again, as showing the dialog does.
     */
    void updateTrackInfoDialog()
    {
        // Without a created dialog there is no view to fill, so the call is skipped.
        if (trackInfoDialog != null)
        {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Drops dialog 2 and its view, so that the next showDialog(2) builds it anew through
     * onCreateDialog, scrolled to the top.
     */
    void createTrackInfoDialog()
    {
        removeDialog(2);
        trackInfoDialog = null;
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling on SHUFFLE, then
     * redraws the indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(@NonNull Playlist.ShuffleMode newMode, @Nullable String notificationText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service may hold its own instance; its mode is set as well, so the next advance
        // there follows the new mode.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When isEquivalentTo reports the service's list equivalent to the local one,
                // which was just shuffled, it is not shuffled a second time.
                if (playlist == null || !servicePlaylist.isEquivalentTo(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE; commit writes synchronously, so getShuffleMode reads
                // the new value right away.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the indicator button passes the on or off text.
        if (notificationText != null && notificationText.length() > 0)
        {
            showToast(notificationText);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with primaryColor. SEQUENTIAL and
     * any other mode restore the shuffle drawable in secondaryColor.
     */
    private void updateShuffleIndicator(@NonNull Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Order matters little here: the service, the local list, the indicator and the REPEAT_MODE
     * preference all receive the same mode, and the preference then wins in getRepeatMode.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode newMode, @Nullable String notificationText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0)
        {
            showToast(notificationText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable. Active modes are tinted primaryColor and OFF is tinted secondaryColor.
     */
    private void updateRepeatIndicator(@NonNull Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * False for a null uri or for the uri recorded in lastBadHtml, so no lookup is started for
     * either.
     */
    private boolean isNewHtml(@Nullable String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(@NonNull String title, @NonNull DialogInterface.OnClickListener listener,
                                   @NonNull DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's playlist, so playback of another playlist leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // For example, a playing service on another list gives true && false, so play stays
        // visible.
        boolean isPlayingCurrent = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored, and the one reused Toast gets the new text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when the app may not write system settings. It stores the pending request and asks the
     * user to open the system page for this package; the page returns with code 50 to
     * onActivityResult, which resumes with the stored pair.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                String sep = ":";
                                String packageName = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";
                                String packageString = "package";
                                // Builds a package-scheme uri of the form "package:" plus the
                                // package name, which the write-settings page reads to show this
                                // app.
                                Uri packageUri = Uri.parse(packageString + sep + packageName);
                                manageIntent.setData(packageUri);
                                // Request code 50 is the value onActivityResult matches to resume
                                // the sound request.
                                startActivityForResult(manageIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded list to the service while keeping the track the service is on. If the
     * service is busy with an unrelated playlist, nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // The callers assign the playlist field to the new list first, so this compares
                // the service's list with the new one; an equal list skips the index repair.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service list from a different playlist is left untouched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // keep the service's current track selected in the new playlist
                    int servicePos = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item there is the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri; -1 means it was not found.
                    if (servicePos == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePos), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            servicePos = newPlaylist.indexOf(currentItem);
                            if (servicePos == -1)
                            {
                                servicePos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            servicePos = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(servicePos))
                    {
                        newPlaylist.setCurrentIndex(servicePos);
                    }
                }
                // The new list takes over the service's player state, so rows drawn from it show
                // the same playing or paused state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached as well when the service had no list, in which case the new list is handed
            // over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The view is looked up on first use, and again after it has been dropped; the text is skipped
     * if the layout has no such view.
     */
    private void setTotalTime(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    /**
     * Works out the two control colors and tints every player control with them. Play, pause,
     * previous, next, the title and both times use primaryColor; the shuffle and repeat indicators
     * use secondaryColor.
     */
    private void applyThemeColors(int swatchColor)
    {
        int toolbarThemeResId;
        // -1 means no swatch: onCreate passes -1, and onToolbarSwatchReady passes the title
        // swatch, which can also be -1.
        if (swatchColor == -1)
        {
            toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                Context toolbarTheme = ThemeUtils.themeContext(this, toolbarThemeResId);
                // With no toolbar theme attribute, the resource id is 0 and primaryColor keeps its
                // previous value.
                primaryColor = ThemeUtils.contrastColor(toolbarTheme);
            }
        }
        else
        {
            primaryColor = swatchColor;
        }

        // Without a toolbar theme, both colors end up the same; with one, secondaryColor is
        // primaryColor blended through that theme.
        secondaryColor = primaryColor;
        // toolbarThemeResId is looked up again from the theme here. With a swatch, the swatch value
        // is used only for primaryColor.
        toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            Context toolbarTheme = ThemeUtils.themeContext(this, toolbarThemeResId);
            secondaryColor = ThemeUtils.blendColor(toolbarTheme, primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks the preconditions in order (storage mounted, playlist present, a valid row, not a
     * live stream, and a phone radio for ringtones) and shows a long toast for the first that
     * fails. Otherwise it starts SetRingtoneService.
     */
    private void setAsSound(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    // A live stream has no fixed file to use as a sound, so it is refused with a
                    // message naming the sound type.
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // proceed without one.
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, its playlist folder and the RingtoneManager type go to
                    // SetRingtoneService; the outcome is broadcast as RINGTONE_SET or ERROR, which
                    // SetRingtoneReceiver is registered for.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    setRingtoneIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(setRingtoneIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Makes a row the current track and asks the service to play it. Without a bound service, only
     * the local current index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, not the playlist, so refreshList must have installed
        // an adapter; recyclerView itself is set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The service receives this list before the PLAY intent, so the TRACK_INDEX extra
                // refers to rows of this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TRACK_INDEX",
                        position);
                startService(playIntent);

                // The title view is dropped so that refreshPlaybackUi looks it up again and,
                // finding it missing, sets the new now-playing text.
                trackTitleView = null;
                // A service that is known but no longer bound is bound again with the play intent;
                // bindRequested keeps onStart from binding twice.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The text is stored before the view lookup, so it is saved in the bundle even when the layout
     * has no title view.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType)
    {
        int titleId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                titleId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                titleId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                titleId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
        return getString(titleId);
    }

    /**
     * Rebuilds the playlist from the asset folder and the resource arrays through the manager,
     * which saves it afterwards. PLAYLIST_EXPANDED then installs the result, and an ERROR with
     * ERROR_EXPANDING hides the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545009_PlaylistManager.class);
        // The expander carries the current shuffle and repeat modes, so the expanded list starts
        // in the modes the user chose.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio545009/playlist_4";
        expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        // The list built here is handed over through the manager's static slot, while the intent
        // carries only resource ids and the file name.
        Audio545009_PlaylistManager.setLoadedPlaylist(newPlaylist);
        intent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545009_track_files);
        intent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545009_track_titles);
        intent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545009_track_descriptions);
        intent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545009_track_types);
        intent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME",
                "Audio545009_playlist.json");
        intent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner is shown now; if the menu is not built yet, showRefreshSpinner defers it.
        showRefreshSpinner();
    }

    /**
     * Puts the current playlist into the adapter, restores the scroll position and, when the
     * service is connected, carries out any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the list in.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545009);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the "listIndex" row that saveListState wrote, or to row 0 when nothing is
        // stored.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // An auto-play request from the intent wins over autoPlayFirst. In either case a
            // track is started only when the service is stopped, or is paused on a different
            // playlist, so playback the user already has on this playlist is never interrupted.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                // The request is dropped even when playback was left alone, so it is not tried
                // again on a later refresh.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // With no pending auto-play request, autoPlayFirst is left untouched.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * A fixed preferences name holds the shuffle and repeat modes, while the list position uses
     * getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getPrefs does, so the stored value, defaulting to OFF,
     * normally decides. The playlist and then the service are consulted only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Resolved the same way as getRepeatMode, with SEQUENTIAL as both the stored default and the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    @Nullable
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    @Nullable
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition()
    {
        // Reads the private per-activity preferences rather than getPrefs, so the position is kept
        // apart from the shared mode settings.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, so a later restoreListPosition lands there. The player
     * state and current track go into the same commit when a playlist exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example an empty list or one taller row, 0 is
            // stored.
            if (saveIndex == RecyclerView.NO_POSITION)
            {
                saveIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", saveIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whatever its player
     * state; paused and stopped count too.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio, so the ringtone entry stays available.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the spinner layout becomes its action view at once; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu show it.
     */
    private void showRefreshSpinner()
    {
        boolean start = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start the spinner.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service state. When the service is
     * not on this playlist, it resets them to the idle display.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                // Without a current track, the bar is enabled but stays at 0, and no duration is
                // set.
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when the view has not been looked up, nothing
                    // is stored, or the stored text is the no_track caption. A message such as an
                    // error shown by the receiver is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // For example, a position of 42000 and a duration of 180000 set the bar to
                    // 42000 of 180000, with both labels formatted by TimeFormatter; -1 gives 0:00.
                    int songPos = audioService.getCurrentPosition();
                    String timeStr = "0:00";
                    if (songPos != -1)
                    {
                        seekBar.setProgress(songPos);
                        timeStr = TimeFormatter.format(songPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeStr);

                    int endTime = audioService.getDuration();
                    timeStr = endTime != -1 ? TimeFormatter.format(endTime) : "0:00";
                    setTotalTime(timeStr);

                    // Starts the once-a-second progress loop; it ends by itself when playback
                    // stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed only in this branch, where the bar is enabled.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // The check is repeated at drag time, so a drag after the service has
                            // switched playlists changes only the label, not the playback.
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The idle display: bar disabled at 0, play button shown, both times 0:00, the
                // no_track caption, and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The rows are redrawn, so none keeps showing a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends the current list through the manager's static slot and asks it to write the JSON file;
     * PLAYLIST_SAVED is broadcast afterwards.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.action.SAVE",
                null, this, Audio545009_PlaylistManager.class);
        saveIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.FILENAME",
                "Audio545009_playlist.json");
        Audio545009_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Needs timeCurrentView; before that view has been looked up, the task is not stopped.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && timeCurrentView != null)
        {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView's -1 for no position, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);
    }

    /**
     * Each entry uses its group id for the action and the row index as its item id;
     * onContextItemSelected reads them back in that way.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, so dialog 3 always has
                // something to look up.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info); // ID 6
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhoneRadio())
            {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone); // ID 1
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound); // ID 2
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // ID 3
            }
            if (shareEnabled)
            {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share); // ID 4
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545009_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings page. If writing is now allowed and a request
     * is pending, it resumes with the storage-permission step; otherwise the pending pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop send intents only with a known service;
     * previous and next fall back to moving the local list's current row when the service holds
     * another list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service receives this list first, so the index below refers to its rows.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current row, or row 0 when there is no playlist.
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TRACK_INDEX",
                            playIndex);
                    playIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    return;
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);

                    return;
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                    return;
                }
            }
            else if (viewId == R.id.prev)
            {
                // With the service on this list, the service moves the track, and its broadcasts
                // update the screen.
                if (isCurrentPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);

                    return;
                }

                // Otherwise only the highlighted row changes, and the rows are redrawn to show it.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);

                    return;
                }

                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The button toggles between the two modes, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                return;
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }

                return;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row, as set in onCreateContextMenu.
     * Handled groups return true even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 is not a row, so it falls through to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // Context Menu - ringtone
                {
                    if (ringtoneEnabled)
                    {
                        // The write-settings grant is checked first, then external-storage
                        // permission inside setSoundWithPermission. Either step can defer the set
                        // behind a prompt.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    return true;
                }
                case 2: // Context Menu - notification sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    return true;
                }
                case 3: // Context Menu - alarm sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    return true;
                }
                case 4: // Context Menu - share
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        String textToSend = "";
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // describeItem returns "" when the item has neither title nor uri;
                                // the app name fills that gap.
                                textToSend = describeItem(audioItem);
                                if (textToSend.length() == 0)
                                {
                                    String appName = AppDefaults.getAppName(this, defaultLabelId);
                                    textToSend = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                case 6: // Context Menu - track info
                {
                    if (playlist != null)
                    {
                        AudioItem effectiveExternalItem = playlist.getItem(index);
                        if (effectiveExternalItem != null)
                        {
                            // Dialog 3's onPrepareDialog reads this item and starts the lookup, so
                            // it must be set before showDialog.
                            gettingTrackInfo = effectiveExternalItem;
                            //noinspection deprecation
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 11: // Context Menu - download and play
                {
                    if (playlist != null)
                    {
                        AudioItem effectiveExternalItem = playlist.getItem(index);
                        if (effectiveExternalItem != null)
                        {
                            if (effectiveExternalItem.isDownloadable() && !effectiveExternalItem.source.isLiveStream())
                            {
                                // A fresh request code per download keeps separate PendingIntents
                                // from being merged, since Android treats equal intents with the
                                // same code as one and ignores differing extras.
                                int requestCode = IdGenerator.next();

                                Playlist srcPlaylist = playlist;

                                String title = effectiveExternalItem.title;

                                Intent playIntent = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TRACK_INDEX",
                                        index);
                                playIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYER_TYPE",
                                        0);
                                if (srcPlaylist != null)
                                {
                                    playIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYLIST_ID",
                                            srcPlaylist.id);
                                }
                                playIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio545009_PlaylistManager.getPrefsKeyPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.TITLE",
                                            title);
                                }
                                // The play intent carries a pending load request, so whoever fires
                                // it later can reload this playlist file first.
                                Intent loadIntent = Audio545009_PlaylistManager.createLoadIntent(this,
                                        "Audio545009_playlist.json");
                                playIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // The cache runs this PLAY intent once the download finishes; a
                                // null PendingIntent leads to the error toast.
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise the
                                    // DOWNLOAD intent starts the service with the same uri and
                                    // autoplay intent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(effectiveExternalItem.uri, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI",
                                                effectiveExternalItem.uri);
                                        cacheIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(cacheIntent);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem effectiveExternalItem = playlist.getItem(index);
                        if (effectiveExternalItem != null)
                        {
                            if (effectiveExternalItem.isDownloadable() && !effectiveExternalItem.source.isLiveStream())
                            {
                                // Same download without autoplay; live streams and items that are
                                // not downloadable are skipped without a message.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(effectiveExternalItem.uri);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI",
                                            effectiveExternalItem.uri);
                                    cacheIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    return true;
                }
                case 13:
                {
                    // Cancelling needs the bound service; there is no intent fallback for this
                    // case.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem effectiveExternalItem = playlist.getItem(index);
                        if (effectiveExternalItem != null)
                        {
                            audioCacheService.cancelDownload(effectiveExternalItem.uri);
                        }
                    }

                    return true;
                }
                case 14:
                case 15: // Context Menu - play
                {
                    playTrackAt(index);

                    return true;
                }
                case 16: // Context Menu - pause
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
                        // Pause and stop act only on the row the service is on in this list; any
                        // other row is ignored.
                        if (isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;
                }
                case 17: // Context Menu - stop
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;
                }
                case 18: // Context Menu - reset position
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean clear = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
                        // For the playing row, playback returns to 0 and the cached size is reset.
                        // Another row gets only the size reset, which needs a bound cache service.
                        if (isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                            clear = true;

                            if (audioCacheService != null)
                            {
                                String itemUri = playlist.getItemUri(index);
                                audioCacheService.setItemSize(itemUri, 0);
                            }
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                String itemUri = playlist.getItemUri(index);
                                audioCacheService.setItemSize(itemUri, 0);

                                clear = true;
                            }
                        }

                        // The rows are redrawn only when something was reset.
                        if (clear)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }
                case 19: // Context Menu - delete file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Deletes through the bound service, or by starting it with a DELETE
                            // intent for the item's uri.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    return true;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, the list, restored state and the playlist source. Binding and receiver
     * registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545009_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view's own ids, so R.id.play and the other controls can be
            // found below.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list and its layout manager must exist before refreshList or playTrackAt, which read
        // both.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultLabelId starts at -1 and is filled once with the app's label resource id.
        if (defaultLabelId == -1)
        {
            defaultLabelId = AppDefaults.getDefaultLabelId(this);
        }

        boolean needLoadPlaylist = false;
        // A restored dialog state is read before the playlist load below, because a pending lookup
        // changes the load age.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending lookup marks the playlist for loading with a zero max age.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                needLoadPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again right away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The request is held until both playlist and service exist; see onServiceConnected
            // and refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        // When the manager is idle, the list is either loaded through it or built here at once.
        // While it is busy, its broadcast installs the list later.
        if (!Audio545009_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545009_track_types, R.array.Audio545009_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 when track info is showing or pending, otherwise 86400000 ms, that is 24
                // hours.
                long maxAgeMSecs = showingTrackInfo || needLoadPlaylist ? 0L : 86400000L;
                loadPlaylist(maxAgeMSecs);
            }
            else
            {
                // A list that is not expandable is built synchronously from the resource arrays,
                // so it is shown before any service binds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio545009/playlist_4";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio545009_track_files,
                        R.array.Audio545009_track_titles, R.array.Audio545009_track_descriptions,
                        R.array.Audio545009_track_types);
                loadedExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio545009_track_types,
                        R.array.Audio545009_track_files);
            }
            // An expansion already running keeps its spinner visible on the new instance.
            if (Audio545009_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        // The rotation is recorded once per creation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady runs.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info sheet and dialog 3 is the spinner shown during the lookup; any
     * other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field, so onPrepareDialog and onSaveInstanceState can
                // reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both closing paths clear the flag, so a recreated activity does
                                // not reopen the sheet.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                // Kept so updateTrackInfoDialog can refill it in place.
                trackInfoDialog = dialog;
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled and dropped; without one, the dialog
                        // simply closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Configures share and refresh in the inflated menu, then shows a spinner that was requested
     * earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist; this is where a deferred
        // spinner request is carried out.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the superclass's three-argument variant with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout once the superclass reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * The lookup is cancelled so it does not post into a destroyed activity; the service reference
     * is dropped as well.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Results are OR-ed with the superclass, so an unhandled item, or one marked false, still
     * reaches it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.share:
            {
                String textToSend = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0)
                    {
                        String noTrack = getString(R.string.no_track);
                        if (!status.equals(noTrack))
                        {
                            textToSend = getString(R.string.listening_to, status);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (textToSend.length() > 0)
                        {
                            textToSend += " ";
                        }
                        textToSend += audioItem.uri;
                    }
                }
                else
                {
                    // With no current track in the service, the list's current row is described
                    // instead; -1 means none.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        textToSend = describeItem(audioItem);
                    }
                }

                // Nothing to describe falls back to the app name inside listening_to.
                if (textToSend.length() == 0)
                {
                    String appName = AppDefaults.getAppName(this, defaultLabelId);
                    textToSend = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries return false, so the superclass also sees them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, for restoreListPosition to use.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track-info fields. Preparing dialog 3 starts the lookup that
     * will later replace it with dialog 2.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // A prepare while the flag is off leaves the view as it was.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView;
                    String text;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title text.
                        text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text appear together, or are all hidden
                    // when the field is empty; the album, year, stats and description sections
                    // below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, when the text has a
                                // height to scroll through; before that, scrollTo would have
                                // nothing to move.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The item comes from the field, which the context menu or the restored bundle set.
            final AudioItem metadataItem = gettingTrackInfo;
            if (metadataItem != null)
            {
                // Live streams get listener stats through TrackLoadCallbacks. Other items get
                // embedded tags through a metadata task.
                if (metadataItem.source.isLiveStream())
                {
                    // The uri recorded as lastBadHtml skips the request and goes straight to the
                    // info sheet with an empty result.
                    if (isNewHtml(metadataItem.uri))
                    {
                        gettingTrackInfo = metadataItem;
                        // The listener receives the activity and item, so it can deliver the
                        // result through showTrackInfo.
                        TrackLoadCallbacks.LoadListener callbacks = new Audio545009_StatsLoadListener(this, metadataItem);
                        TrackLoadCallbacks task = new TrackLoadCallbacks(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[] { metadataItem.uri });
                    }
                    else
                    {
                        showTrackInfo(metadataItem, LoadResult.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = metadataItem;
                    // The callback can run off the main thread, so it clears state first and posts
                    // the dialog swap through handler.
                    MetadataTask.Callback callbacks = new MetadataTask.Callback()
                    {
                        @Override
                        public final void onLoaded(final String title, final String album, final String artist, final String year)
                        {
                            // Cleared before posting, so cancelling dialog 3 in the meantime finds
                            // no task to cancel.
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        trackInfoDescription = metadataItem.description;
                                        // The tags hold no comment: the item's own description takes its place,
                                        // and a missing embedded title falls back to the item's own title.
                                        trackInfoTitle = title != null && title.length() > 0 ?
                                                title : metadataItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        //noinspection deprecation
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor from the AssetManager; other uris
                    // are passed to MetadataTask as strings.
                    if (metadataItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callbacks);
                        trackInfoTask = task;
                        try
                        {
                            String path = metadataItem.uri;
                            // The playlist's folder is used when one exists; the path becomes
                            // folder plus "/" plus the item's relative uri.
                            String folder = playlist != null ? playlist.folder : "Audio545009/playlist_4";
                            // Asset paths are relative to the playlist's asset folder when it has
                            // one. A list still loading has no folder yet; its assets are in this one.
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException for a missing path, and also for assets
                            // stored compressed.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // On failure, the state is cleared and a runnable shows the info sheet
                            // for the item without tags.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new Audio545009_ShowTrackInfoRunnable(this, metadataItem));
                            }
                        }
                    }
                    else
                    {
                        MetadataTask task = new MetadataTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[] { metadataItem.uri });
                    }
                }
            }
            else
            {
                // Without an item there is nothing to look up, so dialog 3 is removed, through a
                // post rather than during its own prepare.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes, so the radio groups show the stored
     * state each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int subId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(subId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, and any other mode keeps it.
                int subId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        subId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        subId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(subId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from setSoundWithPermission. Each sets the sound with
     * the stored row only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty results array, as returned for an interrupted request, sets nothing.
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the list is managed, the ad reloads and the list is refreshed according to the
     * manager's last status. EXPANDED expands again; SAVED reloads a file up to 86400000 ms (24
     * hours) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reload();

            PlaylistStatus status = Audio545009_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, track-info fields, spinner and menu flags and the title, which
     * onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved only when set; onCreate treats its presence as a pending
        // lookup.
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the sheet is showing; otherwise
        // the stored field keeps its last value.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, then redraws the controls; onStop
     * undoes each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds the player only when no bind is bound or in flight, so repeated
        // starts do not stack connections.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent startIntent = new Intent("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, since onStop unbinds it each time.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start registers once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.STATE_CHANGED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.POSITION_CHANGED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.TRACK_CHANGED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws once here; the controls are redrawn again when the bind completes.
        refreshPlaybackUi();
    }

    /**
     * Saves the list, cancels the sync, unbinds both services, unregisters the receivers and drops
     * cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so the two do not
        // write the file at once.
        if (playlistExpandable && !Audio545009_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled before the unbind, so the task stops looping while the cache service is
        // released.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheServiceConnection);

        // The unbind resets both flags, so the next onStart binds again. A pending bind is
        // released too.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after restart, since the layout may have changed.
        trackTitleView = null;
        seekBar = null;

        // An open spinner action view is removed, and a deferred spinner request is cleared.
        hideRefreshSpinner();
        // A paused track's blink stops too; the next bind starts it again.
        stopBlinking();
    }

    /**
     * A swatch other than -1 paints the controls background; the title swatch then sets the
     * control colors, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTitle)
    {
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitle);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Installs lists that Audio545009_PlaylistManager loaded or expanded, falls back to expanding
     * when no saved list could be loaded, and hides the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist field is replaced: it compares the service's list
                // with the old local one, which after the assignment would be the new list.
                boolean handToService =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are read before the swap and put on the new list, so a reload
                // keeps the user's shuffle and repeat settings.
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio545009_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    // Syncing runs before the adapter refresh, so the rows are drawn with the
                    // service's current index.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back at once.
                    savePlaylist();

                    // A service that had no list, or had the old one, receives the new instance.
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved list to load, so the list is rebuilt from assets; PLAYLIST_EXPANDED
                // follows.
                expandPlaylist();
            }
            else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean handToService =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio545009_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner goes away even if the manager returned no list.
                hideRefreshSpinner();
            }
            else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.Audio545009.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusName = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into screen updates. Every action is ignored unless the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.STATE_CHANGED"
                    .equals(action))
            {
                String stateValue = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.STATE");
                // The STATE extra must hold a PlayerState name, or valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before the reset.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A real title is blanked when playback stops, while the no_track caption
                        // is kept.
                        if (statusText != null)
                        {
                            String noTrackCaption = getString(R.string.no_track);
                            if (!statusText.equals(noTrackCaption))
                            {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }
                    // refreshPlaybackUi restarts the progress loop and refreshes title and times.
                    case Playing:
                    {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }
                    // The play button returns and the time label starts blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }

                        break;
                    }
                }

                // The rows are redrawn after every state change, so the highlighted row matches
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                // Position updates are dropped while the seek bar is unknown; 0 is used when the
                // extra is missing.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String status = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track caption. While stopped, any other text blanks a
                // title that is not the caption, as the Stopped case does.
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    String noTrackCaption = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrackCaption))
                    {
                        status = "";
                    }
                }
                setTrackTitle(status);
            }
            else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.broadcast.ERROR"
                    .equals(action))
            {
                // Error text replaces the title, and refreshPlaybackUi keeps it until the title is
                // empty or the caption.
                String message = intent.getStringExtra("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Checks cache entries against the files on disk on a background thread. A cached flag is
     * dropped when its file is gone or the cache's storage is not reachable. A DOWNLOADED entry
     * with a file is marked cached, and without one it is reset to NONE. The PLAYING, STREAMING
     * and PAUSED states follow the service's current item. The result is true when any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Set by cacheServiceConnection before execute; the task reads the playlist and both
         * services through it.
         */
        Audio545009 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean isChanged = false;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both network answers are read once before the loop, so every row is judged on
                // the same values.
                boolean cacheReachable = NetworkUtil.canUseCache();
                boolean allowCaching = NetworkUtil.canDownload();
                if (activity.audioService != null)
                {
                    boolean localMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, localMatch is false, which alone keeps
                    // the service-state steps below from changing any entry.
                    AudioItem localItem = localMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        // Cancellation from onStop ends the loop between rows; entries already
                        // changed stay changed.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // Marks the row the service is on, used for the state fixes below.
                            boolean isLocalItem = item.isSameAs(localItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // For example, a pinned entry whose file was deleted loses its
                                // flag, and isChanged becomes true.
                                if (cacheItem.pinned)
                                {
                                    boolean cacheValid = cacheReachable && activity.audioCacheService != null &&
                                            (cacheItem.filename != null && cacheItem.filename.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists();
                                    if (!cacheValid)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        isChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry with its file is flagged as cached;
                                    // without the file it returns to NONE.
                                    boolean cacheValid = cacheReachable && activity.audioCacheService != null &&
                                            (cacheItem.filename != null && cacheItem.filename.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists();
                                    if (cacheValid)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                        isChanged = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        isChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry restarts its download when downloads are allowed;
                                // live streams and items that are not downloadable are skipped.
                                if (allowCaching && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.source.isLiveStream())
                                        {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current row is set to STOPPED.
                                    if (!localMatch || !isLocalItem)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The service's row takes STREAMING, PLAYING or PAUSED from the
                            // service, even when the cache does not track it.
                            if (localMatch && isLocalItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    isChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run, and no playback states are
                    // changed.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    boolean cacheValid = cacheReachable && activity.audioCacheService != null &&
                                            (cacheItem.filename != null && cacheItem.filename.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists();
                                    if (!cacheValid)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        isChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheValid = cacheReachable && activity.audioCacheService != null &&
                                            (cacheItem.filename != null && cacheItem.filename.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.filename))).exists();
                                    if (cacheValid)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                        isChanged = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return isChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean isChanged = (Boolean)result;
            // The result is a Boolean from doInBackground, and the rows are redrawn only when an
            // entry changed and the task was not cancelled.
            if (!isCancelled())
            {
                if (isChanged)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.RINGTONE_SET"
                    .equals(action))
            {

            }
            else if ("com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService.ERROR"
                    .equals(action))
            {

            }
        }
    }
}
