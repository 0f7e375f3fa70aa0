/*
 * Takes the same steps as the track-info callback with a null reply, except that updateTrackStats
 * runs before any field is written. Dialog 3 is closed before either.
 */
package com.vellalix;

/**
 * Shows the info dialog from the audio item alone. Artist, album, genre and comment are empty, as
 * when the track info is null.
 */
final class Audioplayer_1604257519_37a25631e4_TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1604257519_37a25631e4 owner;
  final AudioItem audioItem;

  Audioplayer_1604257519_37a25631e4_TrackInfoRunnable(Audioplayer_1604257519_37a25631e4 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.updateConnectionStatus();
    this.owner.updateTrackStats();
    this.owner.infoTitle = this.audioItem.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoFilename = this.audioItem.filename;
    this.owner.loadSessionStats();
    // Set before showDialog(2), as in the callback.
    this.owner.infoDialogShowing = true;
    this.owner.showDialog(2);
  }
}
