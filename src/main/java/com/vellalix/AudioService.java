/*
 * Holds one MediaPlayer and the latest Playlist in static fields that every instance and caller
 * share, and every static method here locks the class. play() builds, prepares and starts a new
 * player only after stop() has released the old one and cleared the field. onDestroy and a failed
 * play also go through stop().
 */
package com.vellalix;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback: PLAY plays the file EXTRA_FILE, stopping what played before. The
 * PlaylistManagers tell it which playlist it plays from.
 */
public class AudioService extends Service
{
    static final String ACTION_PLAY = "com.vellalix.AudioService.action.PLAY";
    static final String EXTRA_FILE = "com.vellalix.AudioService.extra.FILE";

    private static Playlist playlist;
    private static MediaPlayer player;

    static synchronized void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces the one kept.
     */
    static synchronized void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    static synchronized void play(String path) throws IOException
    {
        stop();
        player = new MediaPlayer();
        player.setDataSource(path);
        // prepare() is synchronous: it returns only once the source can start, or it throws.
        player.prepare();
        player.start();
    }

    static synchronized void stop()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
        {
            try
            {
                play(intent.getStringExtra(EXTRA_FILE));
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Releases the player that failed partway, so the static field is left null.
                stop();
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
