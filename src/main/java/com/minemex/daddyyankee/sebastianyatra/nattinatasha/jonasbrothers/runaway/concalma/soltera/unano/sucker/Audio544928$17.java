package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class Audio544928$17 implements TrackInfoCallback {
	final Audio544928 outer;
	final AudioItem item;

	Audio544928$17(final Audio544928 this$0, AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(PlaylistInfo playlistInfo) {

		// Dialog 3 is removed before dialog 2 is shown. Missing playlist info leaves artist, album
		// and genre empty rather than null.
		outer.removeDialog(3);
		Audio544928.access$5300(outer);
		outer.infoTitle = item.title;

		if (playlistInfo != null) {
			outer.infoArtist = playlistInfo.artist;
			outer.infoAlbum = playlistInfo.album;
			outer.infoGenre = playlistInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio544928.access$5100(outer);

		// The loaded flag is set before access$5500 runs and before the dialog is shown, so both
		// see the info as loaded.
		outer.trackInfoLoaded = true;
		Audio544928.access$5500(outer);
		outer.showDialog(2);
	}
}
