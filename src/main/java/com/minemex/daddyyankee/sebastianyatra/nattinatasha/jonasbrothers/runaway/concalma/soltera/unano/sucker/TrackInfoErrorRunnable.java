/*
 * Runnable that drops the getting-track-info dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio544921 audio;

    TrackInfoErrorRunnable(Audio544921 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio544921.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
