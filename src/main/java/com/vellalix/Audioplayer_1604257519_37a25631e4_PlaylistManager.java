/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a LoadStatus both in an
 * instance field and in private SharedPreferences, so other components can poll progress through
 * the static readStatus helpers without binding to the service. The current playlist is kept in a
 * static field: a successful load or expand stores it there, and later EXPAND and SAVE requests
 * read it. A load therefore has to succeed before an expand or a save can do anything useful.
 * Cancel requests are handled on the main thread in onStartCommand, which sets flags that the
 * worker checks after each long step.
 */
package com.vellalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that manages loading, expanding and saving of playlists.
 */
public class Audioplayer_1604257519_37a25631e4_PlaylistManager extends IntentService
{
    // LOAD
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Shared by LOAD (cache file to read), EXPAND (path to save to afterwards), SAVE (target file)
     * and by the loaded, not-loaded, saved and error broadcasts.
     */
    static final String EXTRA_NAME_FILENAME =
            getExtrasPrefix() + "FILENAME";
    /**
     * Long extra in milliseconds. A zero or negative value accepts a cache of any age. If the
     * extra is absent, onHandleIntent uses 24 hours.
     */
    static final String EXTRA_NAME_MAX_AGE =
            getExtrasPrefix() + "MAX_AGE_MILLISECS";

    // EXPAND
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * This and the next three hold string-array resource ids for the track data. A missing extra
     * is read as 0.
     */
    static final String EXTRA_NAME_FILES_RES_ID =
            getExtrasPrefix() + "FILES_RES_ID";
    static final String EXTRA_NAME_TITLES_RES_ID =
            getExtrasPrefix() + "TITLES_RES_ID";
    static final String EXTRA_NAME_DESCRIPTIONS_RES_ID =
            getExtrasPrefix() + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_NAME_TRACK_TYPES_RES_ID =
            getExtrasPrefix() + "TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the FILENAME extra is not the empty string. A null FILENAME still counts
     * as saving, and savePlaylist then reports ERROR_SAVING.
     */
    static final String EXTRA_NAME_SAVE_AFTER =
            getExtrasPrefix() + "SAVE_AFTER_EXPANDING";

    // SAVE
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // CANCEL
    static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // Broadcasts
    static final String BCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without cancellation and without a playlist. Its STATUS extra carries
     * the status that loadPlaylist left behind.
     */
    static final String BCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Used for failures and cancellations of every action, not only loading.
     */
    static final String BCAST_LOAD_PLAYLIST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Extras for broadcasts
    static final String EXTRA_NAME_STATUS = getExtrasPrefix() + "STATUS";
    /**
     * Sent only when an id is known: after a load or expand, or on expand errors that follow a
     * successful lookup.
     */
    static final String EXTRA_NAME_PLAYLIST_ID =
            getExtrasPrefix() + "PLAYLIST_ID";

    // Shared preferences
    private static final String PREFS_NAME = "com.vellalix.Audioplayer_1604257519_37a25631e4.PlaylistManager";
    /**
     * Stored value is the enum constant's name(), which readStatus turns back with valueOf.
     */
    private static final String PREF_NAME_STATUS = "STATUS";

    // Currently loaded playlist
    private static Playlist loadedPlaylist;

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when the service is not running. It returns UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus readStatus(final ContextWrapper context)
    {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;

        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            if (settings.contains(PREF_NAME_STATUS))
            {
                loadStatus = LoadStatus.valueOf(settings.getString(
                        PREF_NAME_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }

        return loadStatus;
    }

    static void setLoadedPlaylist(Playlist playlist)
            {
                loadedPlaylist = playlist;
            }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * This and the next two helpers interpret the persisted status, so they reflect the last
     * status written by any service instance.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        LoadStatus s = readStatus(context);
        return s == LoadStatus.LOADING || s == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        LoadStatus s = readStatus(context);
        return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING;
    }

    /**
     * Sets max age to 0, so any cached file is accepted however old it is; a cache written three
     * days ago is still reported FRESH.
     */
    static Intent createLoadIntent(Context context, final String fileName)
    {
        // Create load intent.
        Intent intent = new Intent(Audioplayer_1604257519_37a25631e4_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1604257519_37a25631e4_PlaylistManager.class);

        intent.putExtra(Audioplayer_1604257519_37a25631e4_PlaylistManager.EXTRA_NAME_FILENAME,
                fileName);
        intent.putExtra(Audioplayer_1604257519_37a25631e4_PlaylistManager.EXTRA_NAME_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Created in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistCache;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent; the load and expand branches check it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1604257519_37a25631e4_PlaylistManager()
    {
        // Name given to the worker thread.
        super("Audioplayer_1604257519_37a25631e4_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so an ongoing save is not marked
        // cancelled. The expander is stopped either way.
        if (status != LoadStatus.SAVING)
        {
            // Stop cache if busy loading or saving.
            if (this.playlistCache != null && (this.playlistCache.isLoading() || this.playlistCache.isSaving()))
            {
                this.playlistCache.stopReason =
                        Playlist.PlaylistLoader.StopReason.CANCELLED;
            }
        }

        // Stop expander if busy.
        if (this.playlistExpander != null &&
                (this.playlistExpander.isWaiting() ||
                        this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Handled here because onHandleIntent processes intents sequentially and would only
            // see the cancel after the current job had finished.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // Notify loader we've been canceled.
                this.cancelled = true;

                // Actually stop loading/expanding/saving.
                if (this.playlistCache != null)
                {
                    this.playlistCache.stopReason =
                            Playlist.PlaylistLoader.StopReason.CANCELLED;
                }

                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }

                // Asks the service to stop once the flags are set; the worker still needs to
                // notice them to end its current step.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; the CANCEL branch of onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set load status.
                setStatus(LoadStatus.LOADING);

                final String fileName =
                        intent.getStringExtra(EXTRA_NAME_FILENAME);

                // Default of 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is
                // missing.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_NAME_MAX_AGE, 24 * 60 * 60 * 1000);

                // A null file name is sent on as null, so the error broadcast then has no FILENAME
                // extra.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                final Playlist playlist =
                        loadPlaylist(fileName, maxAgeMillisecs);

                // Checked after loadPlaylist returns. Any cancellation overrides the status it
                // set, even FRESH with a playlist, although AudioService has already been told
                // about that playlist.
                if (this.cancelled ||
                        (this.playlistCache != null &&
                                this.playlistCache.isCancelled()) ||
                        (this.playlistExpander != null &&
                                this.playlistExpander.isCancelled()))
                {
                    // Loading was interrupted.
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                // Success also stores the playlist as the loaded one, inside
                // broadcastPlaylistLoaded.
                if (playlist != null)
                {
                    broadcastPlaylistLoaded(fileName, playlist);
                }
                else
                {
                    broadcastPlaylistNotLoaded(fileName);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Set load status.
                setStatus(LoadStatus.EXPANDING);

                // Expand the currently loaded playlist.
                final Playlist unexpanded =
                        Audioplayer_1604257519_37a25631e4_PlaylistManager.getLoadedPlaylist();

                // Expanding depends on a playlist stored by an earlier load or expand.
                if (unexpanded == null)
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Captured so the error broadcasts below can name the playlist being expanded.
                final String unexpandedId = unexpanded.id;

                int filesResId = intent.getIntExtra(EXTRA_NAME_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_NAME_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_NAME_TRACK_TYPES_RES_ID, 0);

                final String expandedCachePath =
                        intent.getStringExtra(EXTRA_NAME_FILENAME);

                // Example: FILENAME "a.cache" with SAVE_AFTER true gives save = true. FILENAME ""
                // gives false whatever SAVE_AFTER says.
                final boolean save =
                        !"".equals(expandedCachePath) &&
                                intent.getBooleanExtra(EXTRA_NAME_SAVE_AFTER, false);

                Playlist expandedPlaylist = null;

                // Catches a cancel that arrived before the builder existed, so no track arrays are
                // read.
                if (this.cancelled)
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, unexpanded.id);
                    return;
                }
                else
                {
                    if (unexpanded != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Builder for the expanded playlist.
                            this.playlistExpander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
                            if (this.playlistExpander != null)
                            {
                                // The four arrays are handed to addTracks together.
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playlist-level metadata comes from the unexpanded playlist; only
                                // the tracks come from resources.
                                this.playlistExpander.title = unexpanded.title;
                                this.playlistExpander.author = unexpanded.author;
                                this.playlistExpander.description = unexpanded.description;
                                this.playlistExpander.artwork = unexpanded.artwork;
                                expandedPlaylist = this.playlistExpander.
                                        addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Catches a cancel that arrived through the builder while tracks were being added
                // or built.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                {
                    // Expanding was cancelled.
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, unexpandedId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    // Order matters: AudioService gets the playlist, then the broadcast replaces
                    // the loaded playlist with the expanded one, then an optional save moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(LoadStatus.EXPANDED);

                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (save)
                    {
                        savePlaylist(
                                expandedPlaylist,
                                expandedCachePath);
                        return;
                    }
                }
                else
                {
                    // Expanding failed.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, unexpandedId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set load status.
                setStatus(LoadStatus.SAVING);

                // Saves whatever playlist is currently loaded. A null playlist or a missing file
                // name ends in ERROR_SAVING.
                savePlaylist(
                        Audioplayer_1604257519_37a25631e4_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_NAME_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the cache loads without cancellation or failure and is fresh
     * enough. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load with no exception leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeMillisecs)
    {
        // Stays null on every path except a fresh, successful load.
        Playlist playlist = null;

        this.playlistCache = new Playlist.PlaylistLoader();

        if (this.playlistCache != null)
        {
            try
            {
                // Load from cache
                final long now = System.currentTimeMillis();

                this.playlistCache.load(this, fileName);

                if (!this.playlistCache.isCancelled() && !this.playlistCache.isFailed())
                {
                    final long age =
                            now - this.playlistCache.timestamp;

                    // With && binding tighter than ||, maxAge <= 0 accepts anything; otherwise the
                    // age must lie in [0, maxAge]. Example: maxAge 86,400,000 and a timestamp two
                    // hours old give age 7,200,000, which is fresh. A timestamp in the future
                    // gives a negative age, which is stale.
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs)
                    {
                        // Cache isn't stale.
                        playlist = this.playlistCache.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        // Called before onHandleIntent runs its cancel check and sends its
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(LoadStatus.STALE);
                    }
                }
                else if (this.playlistCache.isFailed())
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        // Validates inputs before the status changes to SAVING, so a bad request goes straight to
        // ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }

        // Set load status.
        setStatus(LoadStatus.SAVING);

        // Create a cache of the playlist.
        this.playlistCache = new Playlist.PlaylistLoader(playlist);

        if (this.playlistCache != null)
        {
            try
            {
                this.playlistCache.save(this, fileName);

                setStatus(LoadStatus.SAVED);

                broadcastSaved(fileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts, and the preference feeds readStatus in other
     * components; both must be updated together.
     */
    private void setStatus(final LoadStatus loadStatus)
    {
        this.status = loadStatus;
        storeStatus(PREF_NAME_STATUS, loadStatus);
    }

    private void storeStatus(final String name, final LoadStatus loadStatus)
    {
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(name, loadStatus.name());
                // commit() writes synchronously, so the new status is persisted before any
                // broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Stores the playlist as the loaded one before broadcasting, so receivers that call
     * getLoadedPlaylist already see it.
     */
    private void broadcastPlaylistLoaded(final String fileName,
                                         final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setLoadedPlaylist(playlist);

            intent.putExtra(EXTRA_NAME_FILENAME, fileName);
            intent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Lets receivers tell a stale cache from a missing file or a read error.
        intent.putExtra(EXTRA_NAME_STATUS, this.status.name());
        intent.putExtra(EXTRA_NAME_FILENAME, fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the unexpanded playlist, so a later SAVE stores the expanded version.
            setLoadedPlaylist(playlist);

            intent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_NAME_FILENAME, fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fileName,
                                final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BCAST_LOAD_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is set just before every call, so it names the specific failure or
        // cancellation.
        intent.putExtra(EXTRA_NAME_STATUS, this.status.name());

        if (fileName != null)
        {
            intent.putExtra(EXTRA_NAME_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    // Prefix for actions and broadcasts
    public static String getActionPrefix()
    {
        // Public so that other components can build matching action and broadcast names.
        return "com.vellalix.Audioplayer_1604257519_37a25631e4.PlaylistManager.";
    }

    // Prefix for extras
    static private String getExtrasPrefix()
    {
        // Differs from the action prefix; extra keys are built only inside this class.
        return "com.vellalix.PlaylistManager.extra.";
    }
}
