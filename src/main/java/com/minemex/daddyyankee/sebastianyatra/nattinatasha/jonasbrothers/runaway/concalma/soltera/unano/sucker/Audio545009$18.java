package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

/**
 * Shows the track info dialog with only the item's title and description, clearing the other
 * fields.
 */
final class Audio545009$18 implements Runnable {
    final Audio545009 activity;
    final AudioItem item;

    Audio545009$18(Audio545009 audio545009, AudioItem audioItem) {
        activity = audio545009;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.releaseTrackInfoCursor();
        // Here the dialog is created before the fields are filled, unlike the loaded path;
        // updateTrackInfoDialog then applies them.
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
