package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * Forwards listener stats for one track to the owner, and records the stream's URL as the failed one
 * for codes -3 and -1.
 */
final class StatsLoadListener implements TrackLoadCallbacks.LoadListener
{
	final Audio544923 owner;
	final AudioItem item;
	
	StatsLoadListener(Audio544923 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult listenerStats)
	{
		// Called after onError as well, with the empty result, so the owner shows a dialog on
		// failure too.
		owner.showListenerStats(item, listenerStats);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Codes other than -3 and -1 are dropped without recording anything.
		switch (code)
		{
			case TrackLoadCallbacks.ERROR_READ:
			case TrackLoadCallbacks.ERROR_FETCH:
			{
				// Only the latest failed URL is kept; each failure with code -3 or -1 replaces the
				// previous one, whatever track it came from.
				owner.lastBadHtml = url;
				break;
			}
			default:
				break;
		}
	}
}
