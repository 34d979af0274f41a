package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * Passes load results for one item on to the activity and keeps the stream's URL as the failed one
 * for certain error codes.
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
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the stream URL; every other code is ignored.
        if ((code == TrackLoadCallbacks.ERROR_READ) || (code == TrackLoadCallbacks.ERROR_FETCH)) {
            audio.lastBadHtml = url;
        }
    }
}
