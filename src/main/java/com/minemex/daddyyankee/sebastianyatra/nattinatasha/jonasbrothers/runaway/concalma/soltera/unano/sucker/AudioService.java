package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The background playback service. The screens bind it (through ServiceBinder), hand it their
 * playlist and drive it with intents (play, pause, stop, previous, next); it plays the tracks with
 * Android's MediaPlayer (assets from the playlist's folder, remote files and live streams by URL),
 * follows the playlist's shuffle order and repeat mode, and tells the screens what it does with
 * local broadcasts. While it plays, it shows a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state, also sent as a string in its broadcasts. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    static final String PACKAGE = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";

    public static final String ACTION_START = PACKAGE + ".audio.action.START";
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * Bound to the main looper, so hand-overs from worker threads run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // the running service, which the playlist managers' hand-overs reach
    private static AudioService instance;

    /** Where (ms) the next prepared track starts; set back to 0 once it is used. */
    public int startPosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoStart;
    private int playerType;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingText = "";

    // a PLAY that waits for its playlist to be loaded by the playlist's manager
    private String pendingPlaylistId;
    /**
     * -1 while no PLAY is waiting.
     */
    private int pendingTrackIndex = -1;

    private final RepeatingTask positionTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // The player is asked only while Playing, when it is prepared.
            if (state == PlayerState.Playing) {
                broadcastPosition(player.getCurrentPosition());
            }
        }
    });

    /** A manager loaded a fresh playlist: it is handed over to the running service. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A manager expanded a playlist: the expanded one is handed over to the running service. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The managers call from their worker threads; the service takes the playlist on the main one.
    private static void handOver(final Playlist handed) {
        // A null playlist is ignored.
        if (handed == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs; when no service is running by then, the playlist is
                // dropped.
                AudioService service = instance;
                if (service != null) {
                    service.takePlaylist(handed);
                }
            }
        });
    }

    /**
     * A PLAY that waited for this playlist starts now; a service without a playlist adopts it.
     */
    void takePlaylist(Playlist handed) {
        // Only a playlist whose id matches the waiting PLAY starts it. Any other playlist never
        // replaces one the service already has.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(handed.id)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            playlist = handed;
            // playTrack, not play, so the track starts fresh even when it matches the current
            // item.
            playTrack(index);
        } else if (playlist == null) {
            playlist = handed;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or an action does nothing, and the service is not restarted
        // after being killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Without the extra, the player type from an earlier intent is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Without an index, the playlist's current track plays, or track 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
            // Without a playlist id, the current playlist is used.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The service was started without this playlist (e.g. from a download's
                // PendingIntent): its manager loads it, and the track starts when it is handed over.
                requestPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }

    private void requestPlaylist(Intent intent, String playlistId, int index) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load clears the wait, so a later hand-over does not start a track.
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stopped before the player is released, so the task does not read a released player.
        positionTask.stop();
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** Nothing is playing, paused or being prepared. */
    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track is played from the network rather than from a file or an asset. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** A track is prepared (playing or paused), so its position and duration are known. */
    public boolean hasCurrentTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in the current track in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // The player is asked only when a track is prepared; otherwise -1.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms, or -1 when it is not known (yet). */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist the service plays from. With auto-start set, handing it over starts its
     * current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist gets the current state for its list markers.
            playlist.playerState = state;
            if (autoStart) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the mode last set on the service is used.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Moves the current track to the given position (ms); before it is prepared, it starts there. */
    public void seekTo(int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            // The new position is sent at once rather than at the task's next run.
            broadcastPosition(position);
        } else {
            // Kept for onPrepared, which seeks there.
            startPosition = position;
        }
    }

    /**
     * Plays the track at the index: a paused current track resumes, a playing one goes on, any
     * other track starts from the beginning.
     */
    void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The same track while not Stopped is not restarted: only the index moves, and a paused
        // track resumes.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (state != PlayerState.Stopped) {
            releasePlayer();
            currentItem = null;
            setState(PlayerState.Stopped);
        }
        // stopSelf runs even when playback was already stopped.
        stopSelf();
    }

    private void next() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // The advance's result is ignored; the playlist's current index decides the track.
        playlist.next(Playlist.AdvanceMode.MANUAL);
        playTrack(playlist.getCurrentIndex());
    }

    // Back one track in the playlist's play order; the first track goes back to the last.
    private void previous() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playlist.previous();
        playTrack(playlist.getCurrentIndex());
    }

    // At a track's end the playlist moves on as its repeat mode says (the same track again, the
    // next one, or the first after the last); when nothing is left, playback stops.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Starts the track at the index from the beginning (or from startPosition). */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before a new one is made, so only one exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while playback goes on with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The caller closes the descriptor; the player does not need it once the source is
                // set.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        // An empty or missing title falls back to the uri.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ?
                currentItem.title : currentItem.uri);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // The state is Preparing before prepareAsync, so onPrepared always finds it set.
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a positive start position seeks. It is reset in every case, so it applies to one
        // track only.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called for it.
        return true;
    }

    // The current track cannot be played: the screens are told, and the player stops.
    private void fail() {
        // The title is read before currentItem is cleared; with no current item it is empty.
        String title = currentItem != null ? nowPlayingText : "";
        releasePlayer();
        currentItem = null;
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, title));
        broadcastManager.sendBroadcast(error);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(changed);
    }

    private void broadcastPosition(int position) {
        Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
        changed.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(changed);
    }

    /**
     * Records the state (also on the playlist, for its list markers), keeps the position updates
     * and the notification in step with it, and tells the screens.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            positionTask.start();
            // Called at each switch to Playing, so the notification shows the current text.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            positionTask.stop();
            // Paused keeps the notification; only Stopped removes it.
            stopForeground(newState == PlayerState.Stopped);
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(changed);
    }

    // The playing title; tapping it reopens the screen that owns the playlist.
    private Notification buildNotification() {
        Intent open = new Intent();
        // The playlist's id is used as the class name of the screen to reopen, so a playlist must
        // be set whenever the state becomes Playing.
        open.setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.playback_now_playing))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
