/*
 * Reports a failed track-info request with a long toast. The trackInfo fields and trackInfoReady
 * stay as they were, and dialog 2 is not opened.
 */
package com.vellalix;

import android.widget.Toast;

final class Audioplayer_1604260252_39c18995f6_ToastRunnable implements Runnable
{
	final Audioplayer_1604260252_39c18995f6 owner;

	Audioplayer_1604260252_39c18995f6_ToastRunnable(Audioplayer_1604260252_39c18995f6 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
