/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A cancel intent is handled
 * at once in onStartCommand on the main thread: it flags the running loader or builder, so the
 * worker's result checks end the request as cancelled. Each step records a LoadStatus in a
 * volatile field and also in private shared preferences, which the static readStatus helpers query
 * from other components. A loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE work from, so a load or setCurrentPlaylist must come first.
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

public class Audioplayer_1604260252_39c18995f6_PlaylistManager extends IntentService
{
    /**
     * Written by the worker thread and read from the main thread in onDestroy; volatile so both
     * threads see the latest value.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; cancel paths set its stopReason from the main thread
     * while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field only so that onDestroy and a cancel intent can reach the builder while
     * addTracks is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set from the main thread by a cancel intent; the worker checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives the service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audioplayer_1604260252_39c18995f6_PlaylistManager()
    {
        super("Audioplayer_1604260252_39c18995f6_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is marked cancelled, but not while the status is SAVING, so a save in
        // progress is left to finish.
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isWaiting()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // The cancel intent is still passed to super below and so queued, where the CANCEL
            // branch of onHandleIntent does nothing.
            if ("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra("com.vellalix.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent passes 0, which turns the staleness check off.
                long maxAgeMillis = intent.getLongExtra("com.vellalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, and a cancel flag on the service,
                    // the loader or the builder is enough.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getCurrentPlaylist already
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.vellalix.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.vellalix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        // A null playlist here means stale, not found or failed; the STATUS extra,
                        // left by loadPlaylist, tells receivers which.
                        broadcast.setAction(getActionPrefix() + "broadcast" + '.' + "PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.vellalix.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.vellalix.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                   }
                } else {
                    // A missing or empty filename fails at once, without creating a loader.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion builds on whatever the last load, expansion or setCurrentPlaylist left
                // in the static field.
                Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Each of the four extras must name a string-array resource; an absent extra
                    // gives 0, which is not a valid resource id.
                    int filesResourceId = intent.getIntExtra("com.vellalix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.vellalix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.vellalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.vellalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.vellalix.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so a save can be requested without
                    // one; savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.vellalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the base playlist's id and name and, below, its
                            // five directories, so the expanded playlist keeps the same identity
                            // and file locations.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id,
                                    basePlaylist.name);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(filesResourceId);
                                String[] trackTitles = resources.getStringArray(titlesResourceId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.baseDirectory = basePlaylist.baseDirectory;
                                builder.audioDirectory = basePlaylist.audioDirectory;
                                builder.iconDirectory = basePlaylist.iconDirectory;
                                builder.coverDirectory = basePlaylist.coverDirectory;
                                builder.thumbnailDirectory = basePlaylist.thumbnailDirectory;
                                playlist = builder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers reading getCurrentPlaylist
                        // get the expanded playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.vellalix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No base playlist means nothing to expand and no id to report.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves the static playlist; a null playlist or missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.vellalix.PlaylistManager.extra.FILENAME"));
            } else if ("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.action.CANCEL".equals(action)) {
                ;
            }
        }
    }

    /**
     * This returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
     * cancelled load leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when this request started; with a 24-hour limit, a
                // timestamp 25 hours older is STALE, and a timestamp in the future (negative
                // difference) is stale too.
                long millisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long millisecsDifference = millisecs - loader.timestamp;
                    //  A non-positive maximum age disables the staleness check
                    if (maxAgeMillis > 0 && (millisecsDifference < 0 || millisecsDifference > maxAgeMillis))
                        setStatus(LoadStatus.STALE);
                    else {
                        // Only a fresh load is turned into a Playlist and handed to AudioService.
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own NOT_FOUND status.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Errors here carry only the filename, since there may be no playlist to take an id from.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Replacing the loader field lets onDestroy see this save; it leaves the save running
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(LoadStatus status)
    {
        this.status = status;
        // Each change is written through to preferences at once, so readStatus in another
        // component sees it.
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, LoadStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored text is not a LoadStatus name.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These helpers read the stored status, not the field, so they need no service instance
        // and still report the last step after the service stops.
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * The action strings in this class begin with this prefix; extra keys use the shorter
     * com.vellalix.PlaylistManager.extra. form.
     */
    public static String getActionPrefix() {return "com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.";}

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.action.LOAD", null, context,
            Audioplayer_1604260252_39c18995f6_PlaylistManager.class);
        intent.putExtra("com.vellalix.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns the staleness check off, so any readable playlist is accepted.
        intent.putExtra("com.vellalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.vellalix.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.vellalix.Audioplayer_1604260252_39c18995f6.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is the status at the moment of the error; filename and id are added only when
        // known, so receivers must handle either being absent.
        intent.putExtra("com.vellalix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.vellalix.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.vellalix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
