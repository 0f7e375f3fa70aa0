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

    // The listeners reach the screen's helpers through these.
    static void access$2900(Audioplayer_1604260252_39c18995f6 owner, AudioItem item, LoadResult result)
    {
        owner.handleLoadResult(item, result);
    }

    static void access$4300(Audioplayer_1604260252_39c18995f6 owner)
    {
        owner.loadSessionStats();
    }

    static void access$4500(Audioplayer_1604260252_39c18995f6 owner)
    {
        owner.updateConnectionStatus();
    }

    static void access$4700(Audioplayer_1604260252_39c18995f6 owner)
    {
        owner.updateTrackStats();
    }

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
        return new Audioplayer_1604260252_39c18995f6$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item)
    {
        return new Audioplayer_1604260252_39c18995f6$17(this, item);
    }

    @Override
    Runnable newNoTrackInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1604260252_39c18995f6$18(this, item);
    }

    @Override
    Runnable newTrackInfoFailedRunnable()
    {
        return new Audioplayer_1604260252_39c18995f6$19(this);
    }

    @Override
    String getLoadError()
    {
        return loadErrorMessage;
    }

    @Override
    String[] getTrackInfo()
    {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoLocation};
    }
}
