package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * Load listener for one track; a result shows its info, an error may keep the received text.
 */
final class Audio545009$16 implements TrackLoadCallbacks.LoadListener {
    final Audio545009 activity;
    final AudioItem item;

    Audio545009$16(Audio545009 audio545009, AudioItem audioItem) {
        activity = audio545009;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        activity.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text as lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }

    }
}
