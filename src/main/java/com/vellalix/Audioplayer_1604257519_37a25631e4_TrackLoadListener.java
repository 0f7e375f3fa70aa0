/*
 * Passes load results for its item to the owner's handleLoadResult and keeps some error messages
 * in the owner's lastError, which getLoadError returns.
 */
package com.vellalix;

/**
 * Load listener tied to the single AudioItem it was created with.
 */
final class Audioplayer_1604257519_37a25631e4_TrackLoadListener
  implements TrackLoader.LoadListener
{
  final Audioplayer_1604257519_37a25631e4 owner;
  final AudioItem audioItem;

  Audioplayer_1604257519_37a25631e4_TrackLoadListener(Audioplayer_1604257519_37a25631e4 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 are stored in lastError. Other codes leave the previous message
    // in place.
    if ((code == -3) || (code == -1))
      this.owner.lastError = message;
  }

  @Override
  public final void onResult(LoadResult loadResult)
  {
    // The item passed is the one bound at creation, so each result pairs with the item that was
    // requested.
    this.owner.handleLoadResult(this.audioItem, loadResult);
  }
}
