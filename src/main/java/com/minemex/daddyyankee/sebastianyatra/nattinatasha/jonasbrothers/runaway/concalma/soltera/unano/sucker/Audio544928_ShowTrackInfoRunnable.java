package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class Audio544928_ShowTrackInfoRunnable implements Runnable {
	final Audio544928 outer;
	final AudioItem item;

	Audio544928_ShowTrackInfoRunnable(final Audio544928 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		// Fallback when no info is available: the dialog shows only the item's title and URL.
		// Unlike the callback path, createTrackInfoDialog runs before the loaded flag is set.
		outer.removeDialog(Audio544928.DIALOG_GETTING_TRACK_INFO);
		outer.releaseTrackInfoCursor();
		outer.createTrackInfoDialog();

		// Title, blanks and URI replace whatever an earlier lookup left in the fields.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		// The description row shows the item's URI, not a description.
		outer.trackInfoDescription = item.uri;
		outer.updateTrackInfoDialog();

		outer.showingTrackInfo = true;
		outer.showDialog(Audio544928.DIALOG_TRACK_INFO);
	}
}
