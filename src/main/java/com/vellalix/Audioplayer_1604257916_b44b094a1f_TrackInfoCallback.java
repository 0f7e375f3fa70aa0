/*
 * Turns a track-info reply for one item into the owner's six info fields and then opens dialog 2,
 * after closing dialog 3. Artist, album and genre follow the reply, while title and description
 * come from the item whatever the reply holds. All fields and itemInfoShown are written before
 * showDialog(2), so that call finds this item's values.
 */
package com.vellalix;

/**
 * Listens for UI requests for TrackInfo for item.
 */
final class Audioplayer_1604257916_b44b094a1f_TrackInfoCallback implements TrackInfoListener
{
    /**
     * The screen that this reports to.
     */
    final Audioplayer_1604257916_b44b094a1f owner;

    final AudioItem item;

    Audioplayer_1604257916_b44b094a1f_TrackInfoCallback(
            Audioplayer_1604257916_b44b094a1f owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);

        this.owner.updateConnectionStatus();

        this.owner.infoTitle =
                this.item.title;

        // A null trackInfo clears artist, album and genre, so values from an earlier item are not
        // shown.
        if (trackInfo != null)
        {
            this.owner.infoArtist =
                    trackInfo.artist;

            this.owner.infoAlbum =
                    trackInfo.album;

            this.owner.infoGenre =
                    trackInfo.genre;
        }
        else
        {
            this.owner.infoArtist =
                    "";

            this.owner.infoAlbum =
                    "";

            this.owner.infoGenre =
                    "";
        }

        // The comment is always cleared. Only the item supplies a description.
        this.owner.infoComment =
                "";
        this.owner.infoDescription =
                this.item.description;

        this.owner.loadSessionStats();

        // The flag is set before dialog 2 is shown.
        this.owner.itemInfoShown = true;
        
        // Here updateTrackStats runs after the fields are filled; the runnable for missing info
        // runs it before.
        this.owner.updateTrackStats();

        this.owner.showDialog(2);
    }
}
