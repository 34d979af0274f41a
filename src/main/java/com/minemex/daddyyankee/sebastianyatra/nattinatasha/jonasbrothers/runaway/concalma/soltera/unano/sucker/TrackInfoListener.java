/*
 * Callback that closes the progress dialog when track info arrives and copies the item's title and
 * URI, plus the info's artist, album and genre, into the Audio544921 fields. It marks the info
 * ready and refreshes controls before showing the track-info dialog.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio544921 audio;
    final AudioItem item;

    TrackInfoListener(Audio544921 activity, AudioItem it) {
        audio = activity;
        item = it;
    }

    @Override
    public final void onTrackInfoLoaded(PlaylistInfo info) {
        audio.removeDialog(Audio544921.DIALOG_GETTING_TRACK_INFO);
        audio.hideProgress();
        audio.trackTitle = item.title;
        // A null info still produces the dialog, with artist, album and genre shown as empty
        // strings.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackGenre = info.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.uri;
        audio.applyTrackInfo();
        audio.trackInfoReady = true;
        audio.refreshControls();
        audio.showDialog(Audio544921.DIALOG_TRACK_INFO);
    }
}
