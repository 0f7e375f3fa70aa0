package com.vellalix;

/**
 * Inner class which listens for UI requests for TrackInfo for item.
 */
final class Audioplayer_1604257916_b44b094a1f$17 implements TrackInfoListener
{
    /**
     * The outer which contains this anonymous inner class.
     */
    final Audioplayer_1604257916_b44b094a1f owner;

    final AudioItem item;

    Audioplayer_1604257916_b44b094a1f$17(
            Audioplayer_1604257916_b44b094a1f owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);

        Audioplayer_1604257916_b44b094a1f.access$4500(this.owner);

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

        Audioplayer_1604257916_b44b094a1f.access$4300(this.owner);

        // The flag is set before dialog 2 is shown.
        this.owner.itemInfoShown = true;
        
        Audioplayer_1604257916_b44b094a1f.access$4700(this.owner);

        this.owner.showDialog(2);
    }
}
