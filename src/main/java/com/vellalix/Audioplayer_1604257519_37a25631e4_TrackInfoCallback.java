/*
 * Receives the reply for one AudioItem, closes dialog 3, fills all six info fields of the owner
 * and then opens dialog 2. Every field is written before showDialog(2), so that call finds this
 * item's values.
 */
package com.vellalix;

final class Audioplayer_1604257519_37a25631e4_TrackInfoCallback
  implements TrackInfoListener
{
  final Audioplayer_1604257519_37a25631e4 owner;
  final AudioItem audioItem;

  Audioplayer_1604257519_37a25631e4_TrackInfoCallback(Audioplayer_1604257519_37a25631e4 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.updateConnectionStatus();
    // Title and filename always come from the audio item. Artist, album and genre come from the
    // track info, or are empty strings when it is null, and the comment is always cleared.
    this.owner.infoTitle = this.audioItem.title;
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    // With a null trackInfo, getTrackInfo then returns the item's title, four empty strings and
    // its filename.
    this.owner.infoFilename = this.audioItem.filename;
    this.owner.loadSessionStats();
    // The flag is set before showDialog(2), so it is already true while that dialog is built.
    this.owner.infoDialogShowing = true;
    // Unlike the runnable for missing info, this calls updateTrackStats after the fields and the
    // flag are set.
    this.owner.updateTrackStats();
    this.owner.showDialog(2);
  }
}
