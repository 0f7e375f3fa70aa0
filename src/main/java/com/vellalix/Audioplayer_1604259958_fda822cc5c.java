/*
 * Connects this screen to its own PlaylistManager through static calls for the action prefix, the
 * load intent and the current playlist. Each load or info request gets a new listener or runnable
 * built with this screen and the AudioItem. getLoadError reports lastStatusMessage, and
 * getTrackInfo reports the six info fields.
 */
package com.vellalix;

import android.content.Intent;

/**
 * A player screen, on its own PlaylistManager, with its own listeners and the fields they fill.
 */
public class Audioplayer_1604259958_fda822cc5c extends PlayerActivity
{
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoNotes;
    String infoDescription;
    boolean trackInfoShown;
    String lastStatusMessage;

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1604259958_fda822cc5c_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1604259958_fda822cc5c_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1604259958_fda822cc5c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1604259958_fda822cc5c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item)
    {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item)
    {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item)
    {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable()
    {
        return new ToastRunnable(this);
    }

    @Override
    String getLoadError()
    {
        return lastStatusMessage;
    }

    @Override
    String[] getTrackInfo()
    {
        // Returns a new array on each call, in the order title, artist, album, comment, notes,
        // description. It has no genre slot, unlike the other player screens.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoComment, infoNotes, infoDescription};
    }
}
