package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * What a client of the audio cache service may call on it besides its public methods: hand it a
 * listener for the cache's state changes.
 */
public interface AudioCacheApi {
    /**
     * Clients call this to hear about the cache's state changes.
     */
    void setStatusListener(StatusListener listener);
}
