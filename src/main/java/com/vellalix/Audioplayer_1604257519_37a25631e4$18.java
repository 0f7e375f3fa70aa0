package com.vellalix;

/**
 * Shows the info dialog from the audio item alone. Artist, album, genre and comment are empty, as
 * when the track info is null.
 */
final class Audioplayer_1604257519_37a25631e4$18
  implements Runnable
{
  final Audioplayer_1604257519_37a25631e4 owner;
  final AudioItem audioItem;

  Audioplayer_1604257519_37a25631e4$18(Audioplayer_1604257519_37a25631e4 paramAudioplayer_1604257519_37a25631e4, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1604257519_37a25631e4;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1604257519_37a25631e4.access$4500(this.owner);
    Audioplayer_1604257519_37a25631e4.access$4700(this.owner);
    this.owner.infoTitle = this.audioItem.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoFilename = this.audioItem.filename;
    Audioplayer_1604257519_37a25631e4.access$4300(this.owner);
    this.owner.infoDialogShowing = true;
    this.owner.showDialog(2);
  }
}
