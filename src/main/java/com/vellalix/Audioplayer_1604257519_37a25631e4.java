/*
 * Plugs this screen into PlayerActivity. The load intent, the action prefix and the current
 * playlist come from static methods of its own PlaylistManager, so this instance holds no
 * playlist. Each load or info request gets a new listener or runnable bound to this screen and the
 * AudioItem. Those objects write the package-private fields below, and getLoadError and
 * getTrackInfo hand them back.
 */
package com.vellalix;

import android.content.Intent;

/**
 * A player screen, on its own PlaylistManager, with its own listeners and the fields they fill.
 */
public class Audioplayer_1604257519_37a25631e4 extends PlayerActivity
{
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFilename;
    boolean infoDialogShowing;
    /**
     * The load listener writes this for error codes -3 and -1.
     */
    String lastError;

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1604257519_37a25631e4_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audioplayer_1604257519_37a25631e4_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1604257519_37a25631e4_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1604257519_37a25631e4_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackLoader.LoadListener newLoadListener(AudioItem item)
    {
        return new Audioplayer_1604257519_37a25631e4_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item)
    {
        return new Audioplayer_1604257519_37a25631e4_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1604257519_37a25631e4_TrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable()
    {
        return new Audioplayer_1604257519_37a25631e4_ToastRunnable(this);
    }

    @Override
    String getLoadError()
    {
        return lastError;
    }

    @Override
    String[] getTrackInfo()
    {
        // Returns a new array on each call, in the order title, artist, album, genre, comment,
        // filename, so changing it leaves the fields alone.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFilename};
    }
}
