package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * Receives the {@link PlaylistInfo} looked up for a track (null when none was found); the
 * track-info helpers of the screens implement it to fill and show the track-info dialog.
 */
public interface TrackInfoCallback {
    /**
     * info is null when nothing was found, so implementors must handle null.
     */
    void onTrackInfoLoaded(PlaylistInfo info);
}
