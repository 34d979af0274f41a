/*
 * Fills in the AudioScreenTest hooks for Audio544915: its screen and playlist-manager service
 * classes, its title and track-title resources, and an auto-play flag of true. It adds two tests
 * of its own. One covers a live stream whose statistics page cannot be read, and the other reopens
 * the screen while a track is playing.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;

/** The audio screen jobs on Audio544915, which starts its first track on a fresh launch. */
public class Audio544915Test extends AudioScreenTest {

    @Override
    protected Class<? extends AndromoActivity> screen() {
        return Audio544915.class;
    }

    @Override
    protected Class<? extends Service> manager() {
        return Audio544915_PlaylistManager.class;
    }

    @Override
    protected int titleRes() {
        return R.string.Audio544915_activity_title;
    }

    @Override
    protected int trackTitlesRes() {
        return R.array.Audio544915_track_titles;
    }

    @Override
    protected boolean freshLaunchAutoPlays() {
        return true;
    }

    @Test
    public void aStreamWithoutStatisticsIsKeptAsBadAndNotAskedAgain() throws IOException {
        // A page with none of the comma-separated statistics fields, so the lookup for the live
        // row has nothing to add to the title.
        statsPage = "<html><body>Not a SHOUTcast server</body></html>";
        int live = serveLiveStream();

        pickFromRowMenu(live, R.string.audio_context_menu_track_info);
        assertEquals(trackTitles()[live], infoText(R.id.title_text));
        // The unreadable page leaves the stream's address in the screen's lastBadHtml.
        assertEquals(service().getPlaylist().getItem(live).uri, ((Audio544915) activity).lastBadHtml);

        pickFromRowMenu(live, R.string.audio_context_menu_track_info);
        // Still one request after the second Track info, so the kept address was answered without
        // asking the server again.
        assertEquals(1, statsRequests);
        assertEquals(trackTitles()[live], infoText(R.id.title_text));
    }

    @Test
    public void reopeningTheScreenLeavesTheTrackThatPlaysAlone() {
        playRow(1);
        // Row 1 is left playing in the service while the screen is torn down.
        controller.pause().stop().destroy();

        // reopened from the launcher: a fresh launch, which auto-plays an idle service
        controller = Robolectric.buildActivity(Audio544915.class).setup();
        activity = controller.get();
        driver.run();

        // Row 1 rather than the first track, because the service was not idle when the fresh
        // launch came.
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
    }
}
