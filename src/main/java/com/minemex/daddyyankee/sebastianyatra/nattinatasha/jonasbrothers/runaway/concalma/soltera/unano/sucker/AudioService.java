package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background playback service. For now it only takes the playlists that the playlist
 * managers hand it; playback comes with the playback issue.
 */
public class AudioService extends Service {

    /** The player's state, also sent as a string in its broadcasts. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    // the playlist most recently handed over by a playlist manager
    private static volatile Playlist handedPlaylist;

    /** A manager loaded a fresh playlist: a running player switches to it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handedPlaylist = playlist;
    }

    /** A manager expanded the given (original) playlist: a running player refreshes it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
