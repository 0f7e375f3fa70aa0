package com.vellalix;

final class Audioplayer_1604257519_37a25631e4$17
  implements TrackInfoListener
{
  final Audioplayer_1604257519_37a25631e4 owner;
  final AudioItem audioItem;

  Audioplayer_1604257519_37a25631e4$17(Audioplayer_1604257519_37a25631e4 paramAudioplayer_1604257519_37a25631e4, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1604257519_37a25631e4;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audioplayer_1604257519_37a25631e4.access$4500(this.owner);
    // Title and filename always come from the audio item. Artist, album and genre come from the
    // track info, or are empty strings when it is null, and the comment is always cleared.
    this.owner.infoTitle = this.audioItem.title;
    if (paramTrackInfo != null)
    {
      this.owner.infoArtist = paramTrackInfo.artist;
      this.owner.infoAlbum = paramTrackInfo.album;
      this.owner.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoFilename = this.audioItem.filename;
    Audioplayer_1604257519_37a25631e4.access$4300(this.owner);
    // The flag is set before showDialog(2), so it is already true while that dialog is built.
    this.owner.infoDialogShowing = true;
    Audioplayer_1604257519_37a25631e4.access$4700(this.owner);
    this.owner.showDialog(2);
  }
}
