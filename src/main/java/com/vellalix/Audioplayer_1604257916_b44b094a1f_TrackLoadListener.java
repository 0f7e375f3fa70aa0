/*
 * Carries one load request's outcome back to the owner. Results go to handleLoadResult with the
 * captured item, and error messages of two types are kept in lastError for getLoadError.
 */
package com.vellalix;

/**
 * Listens for the result of loading an item.
 */
final class Audioplayer_1604257916_b44b094a1f_TrackLoadListener implements TrackLoader.LoadListener
{
    /**
     * The screen that this reports to.
     */
    final Audioplayer_1604257916_b44b094a1f owner;

    /**
     * The item is captured when the load was requested and is passed back with its result.
     */
    final AudioItem item;

    Audioplayer_1604257916_b44b094a1f_TrackLoadListener(
            Audioplayer_1604257916_b44b094a1f owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult result)
    {
        // A listener made for item A always passes A here, even if another item has been requested
        // since.
        this.owner.handleLoadResult(this.item, result);
    }

    @Override
    public final void onError(final String error,
                        final int errorType)
    {
        // Only error types -3 and -1 keep their message.
        if (errorType == -3 ||
                errorType == -1)
        {
            // Any other error type leaves lastError unchanged and is otherwise ignored.
            this.owner.lastError = error;
        }
    }
}
