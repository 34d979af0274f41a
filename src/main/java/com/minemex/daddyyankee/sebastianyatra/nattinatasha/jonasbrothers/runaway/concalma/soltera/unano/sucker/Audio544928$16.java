package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class Audio544928$16 implements TrackLoadCallbacks.LoadListener {
	final Audio544928 outer;
	final AudioItem item;

	Audio544928$16(final Audio544928 this$0, AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		// The result is forwarded to the outer class together with the item this listener was
		// created for.
		outer.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String message, int status) {
		// Only statuses -3 and -1 store the message as the load error. Any other status is
		// ignored.
		if( status == -3 || status == -1 ) outer.lastBadHtml = message;
	}
}
