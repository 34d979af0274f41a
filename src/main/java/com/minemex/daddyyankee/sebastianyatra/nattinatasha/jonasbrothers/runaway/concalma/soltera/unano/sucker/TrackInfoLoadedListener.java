/*
 * Handles a TrackInfoCallback result for one AudioItem by filling the owner's track info fields
 * from the PlaylistInfo and the item, then preparing and showing the track info dialog.
 */
package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

final class TrackInfoLoadedListener implements TrackInfoCallback
{
	 final Audio544923 owner;
	 final AudioItem item;
	
	TrackInfoLoadedListener(Audio544923 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(PlaylistInfo pi)
	{
		// Dismiss the progress dialog (id 3) and show the track info dialog (id 2)
		owner.removeDialog(Audio544923.DIALOG_GETTING_TRACK_INFO);
		owner.hideProgress();
		owner.trackInfoTitle = item.title;
		// A null pi still shows the dialog, with name, genre and url set to empty strings.
		if (null != pi)
		{
			owner.trackInfoName = pi.name;
			owner.trackInfoGenre = pi.genre;
			owner.trackInfoUrl = pi.url;
		}
		else
		{
			owner.trackInfoName = "";
			owner.trackInfoGenre = "";
			owner.trackInfoUrl = "";
		}
		// The comment is cleared on both branches, and the title and description always come from
		// the item.
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoLoaded = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio544923.DIALOG_TRACK_INFO);
	}
}
