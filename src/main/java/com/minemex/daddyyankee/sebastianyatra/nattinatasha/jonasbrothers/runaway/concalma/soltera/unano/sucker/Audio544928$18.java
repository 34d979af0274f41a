package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class Audio544928$18 implements Runnable {
	final Audio544928 outer;
	final AudioItem item;

	Audio544928$18(final Audio544928 this$0, AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void run() {

		// Fallback when no info is available: the dialog shows only the item's title and URL.
		// Unlike the callback path, access$5500 runs before the loaded flag is set.
		outer.removeDialog(3);
		outer.releaseTrackInfoCursor();
		outer.createTrackInfoDialog();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.uri;
		outer.updateTrackInfoDialog();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
