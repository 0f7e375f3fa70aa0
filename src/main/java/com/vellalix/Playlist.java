/*
 * Holds a playlist as one serializable object graph: its identity and tracks here, and its
 * metadata fields inherited from PlaylistMetadata. PlaylistLoader moves it to and from a private
 * app file, writing a timestamp ahead of the object. PlaylistBuilder collects tracks from parallel
 * arrays, then copies its own metadata into a new Playlist. Both helpers expose volatile flags so
 * another thread can cancel them or poll their progress while they work.
 */
package com.vellalix;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, tracks and metadata. PlaylistLoader reads and writes it as a file in
 * the app's private folder; PlaylistBuilder makes one from the app's string arrays.
 */
public class Playlist extends PlaylistMetadata
{
    public final String id;
    public final String name;
    /**
     * The reference is final but the list is mutable; a playlist from PlaylistBuilder gets its own
     * copy.
     */
    public final List<AudioItem> tracks;

    public Playlist(String id, String name)
    {
        this(id, name, new ArrayList<AudioItem>());
    }

    private Playlist(String id, String name, List<AudioItem> tracks)
    {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
    }

    /**
     * PlaylistLoader() reads a playlist, PlaylistLoader(playlist) writes one. The file holds the
     * time of saving and the playlist, in Java serialization. Setting stopReason to CANCELLED
     * from another thread stops a load or save at its next step.
     */
    public static class PlaylistLoader
    {
        public enum StopReason { NONE, CANCELLED, FAILED }

        /**
         * Set to CANCELLED by other threads and to FAILED by load itself.
         */
        public volatile StopReason stopReason = StopReason.NONE;
        /**
         * The time the playlist was saved, in ms.
         */
        public long timestamp;
        /**
         * Null until load reads a playlist, unless one was given to the constructor; save writes
         * whatever this holds.
         */
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file does not exist. A file that holds no
         * playlist stops the loader with FAILED.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // Set before the file opens and cleared in finally on every exit, a throw included.
            loading = true;
            try (InputStream file = context.openFileInput(fileName))
            {
                // A cancel returns quietly and leaves playlist unchanged; callers tell this apart
                // from success only through isCancelled.
                if (isCancelled())
                    return;
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(file));
                // Read in the order save writes: the long first, then the object.
                timestamp = in.readLong();
                if (isCancelled())
                    return;
                Object read = in.readObject();
                // Any other object, null included, leaves playlist as it was and marks the loader
                // FAILED.
                if (read instanceof Playlist)
                    playlist = (Playlist) read;
                else
                    stopReason = StopReason.FAILED;
            }
            catch (ClassNotFoundException e)
            {
                // Wrapped so callers handle one exception type, for instance when the stream names
                // a class not on the classpath.
                throw new IOException(e);
            }
            finally
            {
                loading = false;
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            // Checked before saving is set, so a cancelled save never opens the file and leaves
            // any existing file as it was.
            if (isCancelled())
                return;
            saving = true;
            // MODE_PRIVATE without MODE_APPEND overwrites any file of that name.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE))))
            {
                // Kept in the field as well as written, so after a save timestamp matches the
                // file.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                // A loader made without a playlist that never loaded one writes null here, which a
                // later load reports as FAILED.
                out.writeObject(playlist);
            }
            finally
            {
                saving = false;
            }
        }

        public boolean isCancelled()
        {
            return stopReason == StopReason.CANCELLED;
        }

        public boolean isFailed()
        {
            return stopReason == StopReason.FAILED;
        }

        public boolean isLoading()
        {
            return loading;
        }

        public boolean isSaving()
        {
            return saving;
        }

        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }
    }

    /**
     * Makes a playlist with the given id and name, the metadata set on the builder and one track
     * per index of the arrays given to addTracks. cancel() stops it between tracks.
     */
    public static class PlaylistBuilder extends PlaylistMetadata
    {
        private enum State { WAITING, RUNNING, DONE }

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * WAITING until addTracks or build first runs; DONE only after build returns.
         */
        private volatile State state = State.WAITING;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes)
        {
            state = State.RUNNING;
            // The cancel check runs before each track, so a cancel keeps the tracks added so far.
            // titles, descriptions and trackTypes must be at least as long as files: with 3 files
            // and 2 titles, two tracks are added, then i = 2 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            // Returns this so that build can be chained.
            return this;
        }

        public Playlist build()
        {
            state = State.RUNNING;
            // The track list is copied, so later addTracks calls don't change a playlist already
            // built; build does not check cancelled.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            // Copies the builder's own metadata fields into the new playlist.
            copyTo(playlist);
            state = State.DONE;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isWaiting()
        {
            return state == State.WAITING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }
}
