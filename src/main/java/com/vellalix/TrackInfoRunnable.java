/*
 * When run, fills the owner's info fields from the item's title and description only, leaving
 * artist, album, comment and notes empty, then loads session stats and shows dialog 2.
 */
package com.vellalix;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1604259958_fda822cc5c owner;
    final AudioItem item;
    
    TrackInfoRunnable(Audioplayer_1604259958_fda822cc5c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.updateConnectionStatus();
        // Track stats are updated here before the info fields are set.
        owner.updateTrackStats();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        owner.loadSessionStats();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
