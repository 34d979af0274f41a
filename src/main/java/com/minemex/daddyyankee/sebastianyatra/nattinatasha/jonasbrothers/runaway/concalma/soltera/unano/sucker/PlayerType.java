package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * How the player gets its audio. Sent as its ordinal in the PLAYER_TYPE extra (0: STREAM).
 */
public enum PlayerType {
    STREAM
}
