/*
 * Callback handed to a track-info lookup. When the info arrives it removes dialog 3, releases the
 * cursor, fills the activity's track-info fields and shows dialog 2.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class Audio545009_TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio545009 activity;
    final AudioItem item;

    Audio545009_TrackInfoLoadedListener(Audio545009 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(PlaylistInfo playlistInfo) {
        activity.removeDialog(3);
        activity.releaseTrackInfoCursor();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank; title and
        // description always come from the item.
        if (playlistInfo != null) {
            activity.trackInfoArtist = playlistInfo.artist;
            activity.trackInfoAlbum = playlistInfo.album;
            activity.trackInfoYear = playlistInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        // Here the dialog is created only after its fields have been updated.
        activity.createTrackInfoDialog();
        activity.showDialog(2);
    }
}
