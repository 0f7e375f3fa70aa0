package com.vellalix;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1604259958_fda822cc5c owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1604259958_fda822cc5c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog.  If no track info is available, the track info fields
     * are left empty and only the basic info about the track is shown.
     * 
     * @param   trackInfo   populated track info, or null if none is available.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the owner's fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.updateConnectionStatus();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoComment = trackInfo.comment;
        } else {
            // Empty strings, not nulls, are stored, so the dialog always has values to show.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoComment = "";
        }
        // Notes are always cleared, whether or not track info arrived.
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        owner.loadSessionStats();
        owner.trackInfoShown = true;
        owner.updateTrackStats();
        owner.showDialog(2);
    }
}
