/*
 * Plugs this screen into PlayerActivity. The load intent, the action prefix and the current
 * playlist come from static methods of its own PlaylistManager, so this instance holds no
 * playlist. Each load or info request gets a new listener or runnable bound to this screen and the
 * AudioItem. They write the package-private fields below, and getLoadError and getTrackInfo return
 * them.
 */
package com.vellalix;

import android.content.Intent;

/**
 * A player screen, on its own PlaylistManager, with its own listeners and the fields they fill.
 */
public class Audioplayer_1604257916_b44b094a1f extends PlayerActivity
{
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean itemInfoShown;
    /**
     * The load listener writes this for error types -3 and -1.
     */
    String lastError;

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1604257916_b44b094a1f_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1604257916_b44b094a1f_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1604257916_b44b094a1f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1604257916_b44b094a1f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item)
    {
        return new Audioplayer_1604257916_b44b094a1f_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item)
    {
        return new Audioplayer_1604257916_b44b094a1f_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1604257916_b44b094a1f_TrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable()
    {
        return new Audioplayer_1604257916_b44b094a1f_ToastRunnable(this);
    }

    @Override
    String getLoadError()
    {
        return lastError;
    }

    @Override
    String[] getTrackInfo()
    {
        // Returns a new array in the order title, artist, album, genre, comment, description. The
        // sixth slot holds the item's description rather than a filename.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }
}
