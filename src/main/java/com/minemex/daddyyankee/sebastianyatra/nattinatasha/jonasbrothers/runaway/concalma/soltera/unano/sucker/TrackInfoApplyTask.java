/*
 * Runnable that fills the owner's track info fields from the AudioItem alone and shows the track
 * info dialog, with name, genre, url and comment set to empty strings.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class TrackInfoApplyTask implements Runnable
{
	final Audio544923 owner;
	final AudioItem item;

	TrackInfoApplyTask(Audio544923 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dismiss the progress dialog (id 3) and show the track info dialog (id 2)
		owner.removeDialog(Audio544923.DIALOG_GETTING_TRACK_INFO);
		owner.hideProgress();
		// The dialog is prepared here before the fields are filled, whereas
		// TrackInfoLoadedListener prepares it afterwards.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoName = "";
		owner.trackInfoGenre = "";
		owner.trackInfoUrl = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoLoaded = true;
		owner.showDialog(Audio544923.DIALOG_TRACK_INFO);
	}
}
