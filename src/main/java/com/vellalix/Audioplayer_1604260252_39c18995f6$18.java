package com.vellalix;

final class Audioplayer_1604260252_39c18995f6$18 implements Runnable
{
	final Audioplayer_1604260252_39c18995f6 this$0;
	final AudioItem val$item;

	Audioplayer_1604260252_39c18995f6$18(Audioplayer_1604260252_39c18995f6 audioplayer_1604260252_39c18995f6, AudioItem audioitem)
	{
		this.this$0 = audioplayer_1604260252_39c18995f6;
		this.val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback with only title and location. The other fields are cleared so nothing from an
		// earlier track is shown.
		this.this$0.removeDialog(3);
		Audioplayer_1604260252_39c18995f6.access$4500(this.this$0);
		Audioplayer_1604260252_39c18995f6.access$4700(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoLocation = this.val$item.filename;
		Audioplayer_1604260252_39c18995f6.access$4300(this.this$0);
		// Set before showDialog(2), as in the track-info callback.
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
