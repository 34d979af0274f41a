package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * Passes load results for one item on to the activity and keeps messages of certain types as the
 * last error text.
 */
final class TrackLoadListener implements TrackLoadCallbacks.LoadListener {
    final Audio544921 audio;
    final AudioItem item;

    TrackLoadListener(Audio544921 activity, AudioItem it) {
        audio = activity;
        item = it;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        audio.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String message, int whatType) {
        // Only message types -3 and -1 are stored; every other type is ignored.
        if ((whatType == -3) || (whatType == -1)) {
            audio.lastErrorMessage = message;
        }
    }
}
