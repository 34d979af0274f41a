package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.Service;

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
}
