package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * One record of the audio cache: the state of a track's download or playback, whether its file
 * is kept (pinned), the file's name in the media folder, its size and the position its state
 * was set at.
 */
public class CacheItem {

    /** Where a cached track stands: its download, or what the player does with it. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING,
        STOPPED, PAUSED
    }

    public boolean pinned;
    public String filename = "";
    public CacheState state = CacheState.NONE;
    public int size;
    public int location;

    /** A record of a track that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
