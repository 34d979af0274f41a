package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.widget.Toast;

final class Audio544928$19 implements Runnable {
	final Audio544928 outer;

	Audio544928$19(final Audio544928 this$0) {
		this.outer = this$0;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed and a long toast is shown instead of the info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
