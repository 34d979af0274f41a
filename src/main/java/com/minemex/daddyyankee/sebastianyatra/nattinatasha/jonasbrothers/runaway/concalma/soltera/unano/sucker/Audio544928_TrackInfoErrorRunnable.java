/*
 * Run when track info cannot be fetched: it closes the progress dialog and shows a long toast with
 * the error message instead.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.widget.Toast;

final class Audio544928_TrackInfoErrorRunnable implements Runnable {
	final Audio544928 outer;

	Audio544928_TrackInfoErrorRunnable(final Audio544928 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio544928.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
