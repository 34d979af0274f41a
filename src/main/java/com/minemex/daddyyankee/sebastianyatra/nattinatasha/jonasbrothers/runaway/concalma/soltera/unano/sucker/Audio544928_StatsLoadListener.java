package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * Receives the statistics lookup for one live-stream item of Audio544928.
 */
final class Audio544928_StatsLoadListener implements TrackLoadCallbacks.LoadListener {
	final Audio544928 outer;
	final AudioItem item;

	Audio544928_StatsLoadListener(final Audio544928 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		// The result is forwarded to the outer class together with the item this listener was
		// created for.
		outer.showTrackInfo(item, loadResult);
	}

	/**
	 * Nothing is shown or closed here. Storing the URL is the only effect.
	 */
	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 store the stream URL as the failed one. Any other status is
		// ignored.
		if( status == TrackLoadCallbacks.ERROR_READ || status == TrackLoadCallbacks.ERROR_FETCH ) outer.lastBadHtml = url;
	}
}
