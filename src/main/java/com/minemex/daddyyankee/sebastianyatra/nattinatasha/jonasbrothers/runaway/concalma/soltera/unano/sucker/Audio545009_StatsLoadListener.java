package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * Load listener for one track; a result shows its info, an error may keep the stream's URL.
 */
final class Audio545009_StatsLoadListener implements TrackLoadCallbacks.LoadListener {
    final Audio545009 activity;
    final AudioItem item;

    Audio545009_StatsLoadListener(Audio545009 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Called for each result of this item's load; the item is passed along so the info shown
        // belongs to this track.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL as lastBadHtml; other codes are ignored.
        if (code == TrackLoadCallbacks.ERROR_READ || code == TrackLoadCallbacks.ERROR_FETCH) {
            // Each matching error overwrites the field, so only the most recent failing URL is
            // kept.
            activity.lastBadHtml = url;
        }

    }
}
