package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * Each screen's playlist manager does its job (load, expand and save, load again). The two
 * managers whose own arrays hold a remote playlist (on this machine's port 8765, which tests do
 * not serve) expand another screen's arrays here; PlaylistRulesTest expands a served one.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String MINEMEX = PlaylistManagerCheck.APP;

    @Test
    public void audio544915Manager() throws IOException {
        new PlaylistManagerCheck(Audio544915_PlaylistManager.class, "Audio544915", MINEMEX,
                "setCurrentPlaylist", "getCurrentPlaylist").checkJob("Audio544915/playlist_0", "Audio544915");
    }

    @Test
    public void audio544921Manager() throws IOException {
        // This manager's intent strings begin with a prefix that differs from the app package. It
        // expands Audio544923's arrays because its own hold a remote playlist.
        new PlaylistManagerCheck(Audio544921_PlaylistManager.class, "Audio544921",
                "com.acmeapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker",
                "setCurrentPlaylist", "getCurrentPlaylist").checkJob("Audio544921/playlist_1", "Audio544923");
    }

    @Test
    public void audio544923Manager() throws IOException {
        new PlaylistManagerCheck(Audio544923_PlaylistManager.class, "Audio544923", MINEMEX,
                "setCurrentPlaylist", "getCurrentPlaylist").checkJob("Audio544923/playlist_2", "Audio544923");
    }

    @Test
    public void audio544928Manager() throws IOException {
        // Its own arrays are remote, so it expands Audio545009's. This manager and the next use
        // their own setter and getter names.
        new PlaylistManagerCheck(Audio544928_PlaylistManager.class, "Audio544928", MINEMEX,
                "setLastPlaylist", "getLastPlaylist").checkJob("Audio544928/playlist_3", "Audio545009");
    }

    @Test
    public void audio545009Manager() throws IOException {
        new PlaylistManagerCheck(Audio545009_PlaylistManager.class, "Audio545009", MINEMEX,
                "setLoadedPlaylist", "getLoadedPlaylist").checkJob("Audio545009/playlist_4", "Audio545009");
    }
}
