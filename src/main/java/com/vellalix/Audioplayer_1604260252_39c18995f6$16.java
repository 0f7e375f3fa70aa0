package com.vellalix;

final class Audioplayer_1604260252_39c18995f6$16 implements TrackLoader.LoadListener
{
	final Audioplayer_1604260252_39c18995f6 this$0;
	final AudioItem val$item;

	Audioplayer_1604260252_39c18995f6$16(Audioplayer_1604260252_39c18995f6 audioplayer_1604260252_39c18995f6, AudioItem audioitem)
	{
		this.this$0 = audioplayer_1604260252_39c18995f6;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult)
	{
		// Passes the item captured when this listener was made, together with the result.
		Audioplayer_1604260252_39c18995f6.access$2900(this.this$0, this.val$item, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep their message; every other code is ignored here.
		if (i == -3 || i == -1)
		{
			this.this$0.loadErrorMessage = s;
		}
	}
}
