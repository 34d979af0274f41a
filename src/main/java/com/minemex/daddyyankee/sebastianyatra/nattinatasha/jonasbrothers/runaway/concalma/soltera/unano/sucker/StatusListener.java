package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * Told of every change of a cache record's state.
 */
public interface StatusListener {
    /**
     * Called once for each change, with the record's fromUri and its new state.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
