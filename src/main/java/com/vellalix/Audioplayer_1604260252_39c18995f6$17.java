package com.vellalix;

final class Audioplayer_1604260252_39c18995f6$17 implements TrackInfoListener
{
	final Audioplayer_1604260252_39c18995f6 this$0;
	final AudioItem val$item;

	Audioplayer_1604260252_39c18995f6$17(Audioplayer_1604260252_39c18995f6 audioplayer_1604260252_39c18995f6, AudioItem audioitem)
	{
		this.this$0 = audioplayer_1604260252_39c18995f6;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audioplayer_1604260252_39c18995f6.access$4500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null trackinfo leaves artist, album and year empty rather than keeping values from an
		// earlier track.
		if (trackinfo != null)
		{
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The comment is always cleared; this callback never fills it.
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoLocation = this.val$item.filename;
		Audioplayer_1604260252_39c18995f6.access$4300(this.this$0);
		// Set before showDialog(2), so the dialog finds the fields ready.
		this.this$0.trackInfoReady = true;
		Audioplayer_1604260252_39c18995f6.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}
}
