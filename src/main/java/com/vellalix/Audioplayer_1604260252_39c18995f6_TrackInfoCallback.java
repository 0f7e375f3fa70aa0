/*
 * Fills the owner's trackInfo fields for one item from a track-info reply and then opens dialog 2.
 * Title and location always come from the item, with location taken from its filename, while
 * artist, album and year come from the reply. With a null reply, getTrackInfo afterwards returns
 * the title, four empty strings and the filename.
 */
package com.vellalix;

final class Audioplayer_1604260252_39c18995f6_TrackInfoCallback implements TrackInfoListener
{
	final Audioplayer_1604260252_39c18995f6 owner;
	final AudioItem item;

	Audioplayer_1604260252_39c18995f6_TrackInfoCallback(Audioplayer_1604260252_39c18995f6 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.updateConnectionStatus();
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year empty rather than keeping values from an
		// earlier track.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The comment is always cleared; this callback never fills it.
		this.owner.trackInfoComment = "";
		this.owner.trackInfoLocation = this.item.filename;
		this.owner.loadSessionStats();
		// Set before showDialog(2), so the dialog finds the fields ready.
		this.owner.trackInfoReady = true;
		// updateTrackStats runs after the fields here, but before them in the fallback runnable.
		this.owner.updateTrackStats();
		this.owner.showDialog(2);
	}
}
