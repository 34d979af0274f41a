package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * The facts about a track handed to a {@link TrackInfoCallback}: artist, album, genre, year,
 * name and URL; any of them may be null when unknown.
 */
public class PlaylistInfo {
    /**
     * Every field starts null; a callback reads only those that were set.
     */
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String name;
    public String url;
}
