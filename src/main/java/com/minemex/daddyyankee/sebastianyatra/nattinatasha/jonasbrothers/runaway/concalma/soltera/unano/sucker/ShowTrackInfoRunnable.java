/*
 * Runnable that closes the getting-track-info dialog on the Audio544921 instance, refreshes its
 * controls, fills the track fields with only the item's title and URI while blanking artist,
 * album, genre and comment, then marks the info ready and shows the track-info dialog.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio544921 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio544921 activity, AudioItem it) {
        audio = activity;
        item = it;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio544921.DIALOG_GETTING_TRACK_INFO);
        audio.hideProgress();
        audio.refreshControls();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackPath = item.uri;
        audio.applyTrackInfo();
        audio.trackInfoReady = true;
        audio.showDialog(Audio544921.DIALOG_TRACK_INFO);
    }
}
