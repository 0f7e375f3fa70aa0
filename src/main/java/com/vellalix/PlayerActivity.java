/*
 * Drives a track list from three sources: playlist broadcasts from the screen's manager service,
 * the bound AudioCacheService, and taps on the list. onCreate registers the receiver, binds the
 * cache and starts loading "<name>.playlist". A PLAYLIST_NOT_LOADED reply triggers expand, and any
 * other reply shows the subclass's current playlist. A tap runs a TrackLoader whose listener ends
 * in handleLoadResult. A long tap reads the tag on a background thread and returns through the
 * subclass's listener and runnables. The tracksPlayed and infoLookups counts are rendered into
 * sessionStats by loadSessionStats for dialog 2.
 */
package com.vellalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the four player screens do alike: they list their playlist's tracks, play a tapped track
 * and show a long-tapped track's info (dialog 3 while it is read, then dialog 2). Each screen
 * names its own PlaylistManager, listeners and fields.
 */
abstract class PlayerActivity extends Activity
{
    /**
     * Prefix of the extra keys in the EXPAND request.
     */
    private static final String EXTRA = "com.vellalix.PlaylistManager.extra.";

    /**
     * A copy of the shown playlist's tracks that backs the adapter; showTracks replaces it
     * wholesale.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView status;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; playTrack and
     * showTrackInfo read it as it is.
     */
    private AudioCacheService cacheService;
    /**
     * Counts loads that reached playback; only handleLoadResult increments it.
     */
    private int tracksPlayed;
    /**
     * Incremented only by updateTrackStats.
     */
    private int infoLookups;
    /**
     * The session's counts, as dialog 2 shows them.
     */
    private String sessionStats = "";

    /**
     * Prefix of the manager's names; onCreate appends "broadcast.<NAME>" and expand appends
     * "action.EXPAND".
     */
    abstract String getActionPrefix();

    /**
     * An intent to the screen's manager that names the playlist file; expand reuses it and
     * replaces its action with EXPAND.
     */
    abstract Intent createLoadIntent(String fileName);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Called on every tap, so each TrackLoader gets its own listener tied to that item.
     */
    abstract TrackLoader.LoadListener newLoadListener(AudioItem item);

    /**
     * This factory and the two runnable factories below are called on the main thread for each
     * long tap, before the background read starts.
     */
    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    abstract Runnable newNoTrackInfoRunnable(AudioItem item);

    abstract Runnable newTrackInfoFailedRunnable();

    /**
     * The message that the load listener kept.
     */
    abstract String getLoadError();

    /**
     * The fields that the track info listeners filled, the title first.
     */
    abstract String[] getTrackInfo();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Matched by suffix because the action carries the screen's prefix; PLAYLIST_LOADED
            // and PLAYLIST_EXPANDED both show getCurrentPlaylist().
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
                expand();
            else
                showTracks(getCurrentPlaylist());
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast holds because AudioCacheService returns a CacheBinder holding itself.
            cacheService = ((CacheBinder<AudioCacheService>) binder).getService();
            // Each screen gets its own cache file, "<name>.cache", named the same way as its
            // playlist file.
            cacheService.setCurrentFile(getName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    /**
     * The screen's name: its base playlist's id and the base of its files' names.
     */
    private String getName()
    {
        // Uses the runtime subclass's simple name, so every screen gets distinct "<name>.playlist"
        // and "<name>.cache" files.
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        status = findViewById(R.id.status);
        RecyclerView list = findViewById(R.id.tracks);
        // The column count comes from resources, so it can differ by configuration.
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.column_count)));
        list.setAdapter(adapter);
        // Shows connectivity as of creation; the label changes only when updateConnectionStatus is
        // called again.
        updateConnectionStatus();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction(getActionPrefix() + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so no reply to it can arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Binding completes asynchronously, so cacheService stays null until onServiceConnected
        // runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent(getName() + ".playlist"));
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registration and binding of onCreate; without this the receiver and
        // connection would outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no playlist saved, the screen's base playlist is made current, then expanded from the
     * app's string arrays and saved, for the next start to load.
     */
    private void expand()
    {
        // Replaces the current playlist before the request, with the screen's name as id and its
        // title as name, so the later PLAYLIST_EXPANDED shows this playlist.
        setCurrentPlaylist(new Playlist(getName(), getTitle().toString()));
        // Resource IDs, not arrays, go into the extras; the four arrays are matched by index into
        // tracks, as PlaylistBuilder.addTracks does.
        startService(createLoadIntent(getName() + ".playlist")
                .setAction(getActionPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks(Playlist playlist)
    {
        // The same list object is refilled because the adapter reads this field directly;
        // notifyDataSetChanged then redraws every row.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    private void playTrack(AudioItem item)
    {
        // Each tap makes a new TrackLoader, which registers itself for cache broadcasts and
        // unregisters when its result or error arrives.
        new TrackLoader(this, cacheService, item, newLoadListener(item)).load();
    }

    /**
     * The tag is read off the main thread; the listener and runnables run on it.
     */
    private void showTrackInfo(AudioItem item)
    {
        // showDialog builds dialog 3 through onCreateDialog on first use and reuses it after that.
        showDialog(3);
        // Copied to a local so the thread keeps the service bound at tap time even if
        // onServiceDisconnected later clears the field.
        AudioCacheService cache = cacheService;
        TrackInfoListener listener = newTrackInfoListener(item);
        Runnable noTrackInfo = newNoTrackInfoRunnable(item);
        Runnable failed = newTrackInfoFailedRunnable();
        new Thread(() -> {
            // An uncached track has no file to read, so no download is started for it here.
            if (!cache.isCached(item.filename))
            {
                runOnUiThread(noTrackInfo);
                return;
            }
            try
            {
                // TrackInfo.read returns null for a file with no tag, and that null reaches
                // onTrackInfo.
                TrackInfo trackInfo = TrackInfo.read(cache.getPath(item.filename));
                // Hands the result back to the main thread, where the listener can touch views and
                // dialogs.
                runOnUiThread(() -> listener.onTrackInfo(trackInfo));
            }
            catch (IOException e)
            {
                runOnUiThread(failed);
            }
        }).start();
    }

    /**
     * Plays a loaded track through AudioService; for a load that failed, shows the kept message.
     */
    void handleLoadResult(AudioItem item, LoadResult result)
    {
        // A null path is what TrackLoader.fail delivers after onError, so the kept message is
        // already set.
        if (result.path == null)
        {
            Toast.makeText(this, getLoadError(), Toast.LENGTH_LONG).show();
            return;
        }
        startService(new Intent(this, AudioService.class).setAction(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_FILE, result.path));
        // Counted only after playback is requested, so failed loads never count.
        tracksPlayed++;
    }

    void updateConnectionStatus()
    {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no network; that, or a network that is not
        // connected, shows offline.
        status.setText(network != null && network.isConnected() ? R.string.status_online : R.string.status_offline);
    }

    void loadSessionStats()
    {
        // A snapshot taken when called: with 2 plays and 5 lookups, session_stats is formatted
        // with 2 and 5, and later counts show only after another call.
        sessionStats = getString(R.string.session_stats, tracksPlayed, infoLookups);
    }

    void updateTrackStats()
    {
        infoLookups++;
    }

    /**
     * Dialog 3 shows that the info is being read; dialog 2 shows it, and is built afresh each time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Every id other than 3 builds the info dialog; this class itself calls showDialog only
        // with 3.
        if (id == 3)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        String[] info = getTrackInfo();
        StringBuilder message = new StringBuilder();
        // Starts at 1 because info[0] is the title; empty fields are skipped, so {"Song", "",
        // "Album"} gives "Album\n" followed by sessionStats.
        for (int i = 1; i < info.length; i++)
            if (!TextUtils.isEmpty(info[i]))
                message.append(info[i]).append('\n');
        Dialog dialog = new AlertDialog.Builder(this).setTitle(info[0]).setMessage(message.append(sessionStats)).create();
        // Removing dialog 2 on dismiss makes the next showDialog(2) call onCreateDialog again, so
        // fresh info and stats are read rather than the old dialog reused.
        dialog.setOnDismissListener(d -> removeDialog(2));
        return dialog;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // ViewHolder is abstract, so an empty anonymous subclass is made around the inflated
            // row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Listeners are set again on every bind, because a recycled row would otherwise still
            // act on the item it showed before.
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> playTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                // Returning true consumes the long tap, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount()
        {
            // Reads the backing list live, so any change to it needs a notify call to reach the
            // screen.
            return tracks.size();
        }
    }
}
