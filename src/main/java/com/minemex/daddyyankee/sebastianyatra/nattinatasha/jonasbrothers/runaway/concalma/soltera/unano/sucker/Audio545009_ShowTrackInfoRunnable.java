/*
 * Posted as a Runnable to swap dialog 3 for dialog 2 on the activity. It fills the title and
 * description from the item and blanks artist, album, year and shoutcast.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class Audio545009_ShowTrackInfoRunnable implements Runnable {
    final Audio545009 activity;
    final AudioItem item;

    Audio545009_ShowTrackInfoRunnable(Audio545009 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the cursor released before the new dialog is built, filled and
        // shown.
        activity.removeDialog(3);
        activity.releaseTrackInfoCursor();
        activity.createTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
