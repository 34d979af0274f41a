/*
 * Runnable for the failure path that removes the owner's progress dialog and shows a long toast
 * saying the track info could not be fetched.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable
{
	final Audio544923 owner;

	TrackInfoFailedTask(Audio544923 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dismiss the progress dialog (id 3)
		owner.removeDialog(Audio544923.DIALOG_GETTING_TRACK_INFO);
		// The owner serves as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
