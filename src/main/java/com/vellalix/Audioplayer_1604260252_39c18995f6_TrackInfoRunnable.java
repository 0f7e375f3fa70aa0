/*
 * Opens dialog 2 for an item with no track info and leaves the same field values as the callback
 * does for a null reply. It calls updateTrackStats before writing any field, where the callback
 * calls it after.
 */
package com.vellalix;

final class Audioplayer_1604260252_39c18995f6_TrackInfoRunnable implements Runnable
{
	final Audioplayer_1604260252_39c18995f6 owner;
	final AudioItem item;

	Audioplayer_1604260252_39c18995f6_TrackInfoRunnable(Audioplayer_1604260252_39c18995f6 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback with only title and location. The other fields are cleared so nothing from an
		// earlier track is shown.
		this.owner.removeDialog(3);
		this.owner.updateConnectionStatus();
		this.owner.updateTrackStats();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoComment = "";
		// Location is the item's filename, as in the callback.
		this.owner.trackInfoLocation = this.item.filename;
		this.owner.loadSessionStats();
		// Set before showDialog(2), as in the track-info callback.
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
