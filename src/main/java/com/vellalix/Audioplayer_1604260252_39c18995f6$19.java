package com.vellalix;

import android.widget.Toast;

final class Audioplayer_1604260252_39c18995f6$19 implements Runnable
{
	final Audioplayer_1604260252_39c18995f6 this$0;

	Audioplayer_1604260252_39c18995f6$19(Audioplayer_1604260252_39c18995f6 audioplayer_1604260252_39c18995f6)
	{
		this.this$0 = audioplayer_1604260252_39c18995f6;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
