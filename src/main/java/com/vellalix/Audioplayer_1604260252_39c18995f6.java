/*
 * Connects this screen to its own PlaylistManager through static calls for the action prefix, the
 * load intent and the current playlist. Each load or info request gets a new listener or runnable
 * built with this screen and the AudioItem, and these fill the trackInfo fields below.
 * getLoadError returns loadErrorMessage, and getTrackInfo returns the fields in a fixed order.
 */
package com.vellalix;

import android.content.Intent;

/**
 * A player screen, on its own PlaylistManager, with its own listeners and the fields they fill.
 */
public class Audioplayer_1604260252_39c18995f6 extends PlayerActivity
{
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoLocation;
    boolean trackInfoReady;
    String loadErrorMessage;

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1604260252_39c18995f6_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1604260252_39c18995f6_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1604260252_39c18995f6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1604260252_39c18995f6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item)
    {
        return new Audioplayer_1604260252_39c18995f6_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item)
    {
        return new Audioplayer_1604260252_39c18995f6_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1604260252_39c18995f6_TrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable()
    {
        return new Audioplayer_1604260252_39c18995f6_ToastRunnable(this);
    }

    @Override
    String getLoadError()
    {
        return loadErrorMessage;
    }

    @Override
    String[] getTrackInfo()
    {
        // Order: title, artist, album, year, comment, location. Year takes the slot that genre
        // holds in the other screens, and the listeners fill location from the item's filename.
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoLocation};
    }
}
