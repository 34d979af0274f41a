/*
 * Exercises AudioService bound the way a screen binds it, on the Audio545009 playlist built from
 * its resource arrays (two assets and a live stream). ShadowMediaPlayer gives every source a 10000
 * ms length. Assets are named "asset@" plus their offset, and streamPrepares set to false keeps
 * the stream from ever preparing. A local broadcast receiver records every service broadcast and,
 * for state changes, the state text. Tests send play, pause, next, previous and stop intents
 * through startService plus driver.run. They advance the main looper to play tracks out, then
 * check the recorded states, current item and broadcast extras.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Has no own setup beyond bindService; each test builds its playlist with screenPlaylist before
 * sending any action.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = AudioService.PACKAGE;
    /**
     * Every source reports this length, so idling the looper by it plays one track to its end.
     */
    private static final int TRACK_MILLIS = 10000;
    /**
     * Matches the third playlist item's URI, as the stream error test asserts.
     */
    private static final String STREAM_URL = "http://localhost:8765/live/radio";
    private static final String SCREEN = PKG + ".Audio545009";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<String>();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ShadowMediaPlayer lastPlayer;
    /**
     * Read by the media info provider at prepare time, so a test must set it before starting
     * playback.
     */
    private boolean streamPrepares = true;
    private ServiceDriver driver;
    private AudioService service;

    @Before
    public void bindService() {
        // an asset's descriptor is known to the shadow by its offset in the app's package
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor descriptor, long offset) {
                // The offset distinguishes assets, which share the package file's descriptor.
                return "asset@" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                boolean stuck = !streamPrepares && source.equals(DataSource.toDataSource(STREAM_URL));
                // A prepare delay of -1 keeps the stream preparing forever, leaving the error
                // listener as the only way out.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, stuck ? -1 : 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // Keeps the newest player's shadow so a test can raise errors on the player the
                // service is using.
                lastPlayer = shadow;
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + ".broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    // States are appended in broadcast order; tests index into this list, for
                    // example states.get(2) is the third state seen.
                    states.add(intent.getStringExtra(PKG + ".extra.STATE"));
                }
            }
        }, filter);
        // bound as the screens bind it
        driver = ServiceDriver.attach();
        // The binder is cast to ServiceBinder and its serviceReference read for the instance;
        // service is used only after driver.run has delivered the connection.
        app.bindService(new Intent(PKG + ".audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        driver.run();
    }

    // Audio545009's playlist, built as the screen builds it: two assets and a live stream
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // assetPath, ownerClassName and the four arrays mirror how the screen builds its playlist;
        // ownerClassName is what the notification's open intent targets.
        expander.assetPath = "Audio545009/playlist_4";
        expander.ownerClassName = SCREEN;
        Playlist playlist = expander.withResources(app, R.array.Audio545009_track_files, R.array.Audio545009_track_titles,
                R.array.Audio545009_track_descriptions, R.array.Audio545009_track_types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -1 means no TRACK_INDEX extra is sent at all.
        if (trackIndex >= 0) {
            intent.putExtra(PKG + ".extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        driver.run();
    }

    private void playToEnd() {
        // Advances the main looper's clock by one full track so the current track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
    }

    /**
     * Returns the extra from the latest matching broadcast, or null if none matched. With extra
     * null a match yields "", so null versus "" tells whether the broadcast was sent at all.
     */
    private String last(String broadcast, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(broadcast)) {
                // A missing extra becomes the string "null" through String.valueOf.
                value = extra == null ? "" : String.valueOf(intent.getExtras().get(PKG + ".extra." + extra));
            }
        }
        return value;
    }

    @Test
    public void playsPausesResumesSkipsAndStopsTwoAssetTracks() {
        Playlist playlist = screenPlaylist();

        send(service.getPlayAction(), 0);
        // States so far: Preparing, Playing; pause adds Paused at 2, resume Playing at 3, next
        // Preparing and Playing at 4 and 5, stop Stopped at 6.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(playlist.getItem(0).title, last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(TRACK_MILLIS, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        // The notification's content intent must reopen the screen named by ownerClassName,
        // flagged fromNotification.
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // After two seconds of play the position broadcast must report something other than "0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNotEquals("0", last("POSITION_CHANGED", "SEEK_POSITION"));

        send(service.getPauseAction(), -1);
        assertEquals("Paused", states.get(2));
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();

        // Cleared so the checks below see only broadcasts from the resume and later.
        broadcasts.clear();
        send(service.getPlayAction(), 0);
        assertEquals("Playing", states.get(3));
        assertEquals(pausedAt, service.getCurrentPosition());
        // Resuming a paused track continues from the same position and sends no TRACK_CHANGED.
        assertEquals(null, last("TRACK_CHANGED", null));

        send(service.getNextAction(), -1);
        assertEquals("", last("TRACK_CHANGED", null));
        assertEquals(Arrays.asList("Preparing", "Playing"), states.subList(4, 6));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states.get(6));
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // After stop there is no current track and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void repeatOneReplaysTheTrackRepeatAllWrapsAndOffStopsAtTheEnd() {
        Playlist playlist = screenPlaylist();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Repeat one: track 1 ends and is started again.
        send(service.getPlayAction(), 1);
        playToEnd();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Repeat all from the last index 2 wraps to index 0.
        send(service.getPlayAction(), 2);
        playToEnd();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Repeat off from the last index ends playback in Stopped.
        send(service.getPlayAction(), 2);
        playToEnd();
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void shuffledPlaylistIsPlayedInItsShuffledOrder() {
        Playlist playlist = screenPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffled until the play order from track 0 on differs from the list order
        List<Integer> order;
        // Reshuffles until the automatic order from track 0 is 0, 2, 1, so the check below cannot
        // pass by matching the plain list order.
        do {
            playlist.shuffle();
            playlist.setCurrentIndex(0);
            order = new ArrayList<Integer>(Arrays.asList(0));
            while (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                order.add(playlist.getCurrentIndex());
            }
        } while (!order.equals(Arrays.asList(0, 2, 1)));

        send(service.getPlayAction(), 0);
        List<Integer> played = new ArrayList<Integer>();
        // Each pass records the playing track and plays it out; the loop ends when the service
        // stops playing after the last track.
        while (service.isPlaying()) {
            played.add(playlist.indexOf(service.getCurrentItem()));
            playToEnd();
        }
        assertEquals(order, played);
    }

    @Test
    public void previousAtTheFirstTrackPlaysTheLast() {
        Playlist playlist = screenPlaylist();
        send(service.getPlayAction(), 0);
        // Previous from index 0 plays the last item, index 2.
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void streamThatFailsToPrepareSendsError() {
        streamPrepares = false;
        Playlist playlist = screenPlaylist();
        assertEquals(STREAM_URL, playlist.getItem(2).uri);
        send(service.getPlayAction(), 2);
        assertTrue(service.isPreparing());
        assertTrue(service.isStreaming());

        // The stream is stuck preparing, so an injected I/O error is what ends it; idling the
        // looper delivers the resulting broadcasts.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.playback_error, playlist.getItem(2).title), last("ERROR", "ERROR_MESSAGE"));
        // Only Preparing then Stopped are seen, with the error message naming the track.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states);
        assertTrue(service.isStopped());
    }

    @Test
    public void timeFormatterShowsHoursOnlyWhenThereAreAny() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 185000 ms is 185 s, shown as 3:05; 3723000 ms is 3723 s, one hour two minutes three
        // seconds, shown as 1:02:03.
        assertEquals("3:05", TimeFormatter.format(185000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
