package com.vellalix;

/**
 * Load listener tied to the single AudioItem it was created with.
 */
final class Audioplayer_1604257519_37a25631e4$16
  implements TrackLoader.LoadListener
{
  final Audioplayer_1604257519_37a25631e4 owner;
  final AudioItem audioItem;

  Audioplayer_1604257519_37a25631e4$16(Audioplayer_1604257519_37a25631e4 paramAudioplayer_1604257519_37a25631e4, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1604257519_37a25631e4;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 are stored in lastError. Other codes leave the previous message
    // in place.
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastError = paramString;
  }

  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    Audioplayer_1604257519_37a25631e4.access$2900(this.owner, this.audioItem, paramLoadResult);
  }
}
