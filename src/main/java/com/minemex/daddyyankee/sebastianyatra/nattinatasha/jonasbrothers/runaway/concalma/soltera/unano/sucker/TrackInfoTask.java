package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.os.AsyncTask;

/**
 * Base of the track-info background tasks: the stream-statistics task and the two tag-reading
 * tasks. A screen keeps the running one in a field so that cancelling the "getting track info"
 * dialog, or leaving the screen, can cancel it. Each task hands its findings to its listener from
 * the background thread, and a cancelled task hands over nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
}
