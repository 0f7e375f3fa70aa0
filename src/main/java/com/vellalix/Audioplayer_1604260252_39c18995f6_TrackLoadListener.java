/*
 * Adapts TrackLoader's callbacks to one owner and one item. TrackLoader calls onError before
 * onResult, so a kept message is already in loadErrorMessage when handleLoadResult receives the
 * result with no file.
 */
package com.vellalix;

final class Audioplayer_1604260252_39c18995f6_TrackLoadListener implements TrackLoader.LoadListener
{
	final Audioplayer_1604260252_39c18995f6 owner;
	/**
	 * The item the load was started for; the result itself carries only a path.
	 */
	final AudioItem item;

	Audioplayer_1604260252_39c18995f6_TrackLoadListener(Audioplayer_1604260252_39c18995f6 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult loadResult)
	{
		// Passes the item captured when this listener was made, together with the result.
		this.owner.handleLoadResult(this.item, loadResult);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep their message; every other code is ignored here.
		if (code == -3 || code == -1)
		{
			this.owner.loadErrorMessage = message;
		}
	}
}
