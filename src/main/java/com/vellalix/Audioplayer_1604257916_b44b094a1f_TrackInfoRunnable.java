/*
 * Opens dialog 2 for an item without track info. Afterwards getTrackInfo gives the item's title,
 * four empty strings and the item's description. It follows the callback's steps for a null reply,
 * except that updateTrackStats runs before the fields change.
 */
package com.vellalix;

/**
 * Runnable used to display the item's info.
 */
final class Audioplayer_1604257916_b44b094a1f_TrackInfoRunnable implements Runnable
{
    /**
     * The screen that this reports to.
     */
    final Audioplayer_1604257916_b44b094a1f owner;

    final AudioItem item;

    Audioplayer_1604257916_b44b094a1f_TrackInfoRunnable(
            Audioplayer_1604257916_b44b094a1f owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows item info without track info. Only the title and description come from the item,
        // and every other field is cleared.
        this.owner.removeDialog(3);
        this.owner.updateConnectionStatus();
        this.owner.updateTrackStats();
        this.owner.infoTitle =
                this.item.title;
        this.owner.infoArtist =
                "";
        this.owner.infoAlbum =
                "";
        this.owner.infoGenre =
                "";
        this.owner.infoComment =
                "";
        this.owner.infoDescription =
                this.item.description;

        this.owner.loadSessionStats();

        // Raised before showDialog(2), so it is already true when that call runs.
        this.owner.itemInfoShown = true;

        this.owner.showDialog(2);
    }
}
