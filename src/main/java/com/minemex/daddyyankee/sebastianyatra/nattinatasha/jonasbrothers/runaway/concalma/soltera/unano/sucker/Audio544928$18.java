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
		Audio544928.access$5300(outer);
		Audio544928.access$5500(outer);

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio544928.access$5100(outer);

		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
