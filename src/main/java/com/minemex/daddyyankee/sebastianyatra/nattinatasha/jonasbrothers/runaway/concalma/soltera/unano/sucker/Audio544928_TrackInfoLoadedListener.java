/*
 * Callback for loaded track info: it fills the activity's track info fields from the item and the
 * PlaylistInfo, with empty artist, album and year when the info is null, then builds and shows the
 * info dialog.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class Audio544928_TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio544928 outer;
	final AudioItem item;

	Audio544928_TrackInfoLoadedListener(final Audio544928 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(PlaylistInfo playlistInfo) {

		outer.removeDialog(Audio544928.DIALOG_GETTING_TRACK_INFO);
		outer.releaseTrackInfoCursor();
		outer.trackInfoTitle = item.title;

		if (playlistInfo != null) {
			outer.trackInfoArtist = playlistInfo.artist;
			outer.trackInfoAlbum = playlistInfo.album;
			outer.trackInfoYear = playlistInfo.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Whichever branch ran, the Shoutcast field is cleared and the description is always the
		// item's URI.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.uri;
		outer.updateTrackInfoDialog();

		// The loaded flag is set before createTrackInfoDialog runs and before the dialog is shown,
		// so both see the info as loaded.
		outer.showingTrackInfo = true;
		outer.createTrackInfoDialog();
		outer.showDialog(Audio544928.DIALOG_TRACK_INFO);
	}
}
