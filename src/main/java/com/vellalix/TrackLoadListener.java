/*
 * Connects TrackLoader callbacks for one AudioItem to the owner. Results go to handleLoadResult
 * along with that item, while errors only update lastStatusMessage, and only for two codes.
 */
package com.vellalix;

final class TrackLoadListener implements TrackLoader.LoadListener {
    final Audioplayer_1604259958_fda822cc5c owner;
    final AudioItem item;

    TrackLoadListener(Audioplayer_1604259958_fda822cc5c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        owner.handleLoadResult(item, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
		// Keep the message only for codes -3 and -1
		if ((code == -3) || (code == -1)) 
			owner.lastStatusMessage = message;
    }
}
