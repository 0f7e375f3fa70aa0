/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in a static currentPlaylist shared by all instances, and each outcome is
 * reported through local broadcasts. A CANCEL intent is handled at once in onStartCommand on the
 * main thread, setting flags that the worker checks after a load or expand returns. Every status
 * change goes through setStatus, which updates the volatile field and commits it to a private
 * SharedPreferences file, so static helpers such as getStatus can read progress from any Context.
 * EXPAND and SAVE work on whatever playlist an earlier LOAD or setCurrentPlaylist left; with none
 * they end in an error status.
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
 * Loads, expands and saves a playlist as background tasks (this class extends IntentService, so the
 * work runs on a separate thread).
 * To cancel a running task, use startService and pass it an action of CANCEL.
 * The current status is written to SharedPreferences so that it can be queried by calling e.g.
 * isExpanding().
 */
public class Audioplayer_1604257916_b44b094a1f_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, and so is the status preferences
     * file name (without its trailing dot), so changing it renames all of them together.
     */
    public static String getActionPrefix() {
            return "com.vellalix.Audioplayer_1604257916_b44b094a1f.PlaylistManager.";
    }

	/**
	 * Compared with equals in onStartCommand and onHandleIntent; of these actions, only LOAD has a
	 * factory method here, createLoadIntent.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Example: "com.vellalix.Audioplayer_1604257916_b44b094a1f.PlaylistManager." becomes
	 * "com.vellalix.Audioplayer_1604257916_b44b094a1f.PlaylistManager".
	 */
	private static final String STATUS_PREFERENCES_FILENAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	/**
	 * One key holds the LoadStatus name, and each setStatus overwrites it, so only the latest
	 * status is kept.
	 */
	private static final String STATUS_PREFERENCE_KEY = "STATUS";
	
	/**
	 * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must register
	 * with the local manager in this process.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
    /**
     * These are the extras that must be set on the Intent when performing various actions.
     */
	static final String EXTRA_FILENAME = "com.vellalix.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; zero or below turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.vellalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.vellalix.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds LoadStatus.name() on the NOT_LOADED and ERROR broadcasts, so a receiver can turn it
	 * back into a status with LoadStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "com.vellalix.PlaylistManager.extra.STATUS";
	/**
	 * Array resource ids for EXPAND, read with getIntExtra defaulting to 0 and passed to
	 * Resources.getStringArray; the four arrays go to addTracks together.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.vellalix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.vellalix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * When true and a non-empty filename is given, EXPAND saves the expanded playlist to that file
	 * after broadcasting.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// 24 hours, used when a load intent carries no maximum age
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * writes it; each new instance starts at UNKNOWN, but the stored preference keeps its last
     * value.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and read by the worker after loads and before expansions;
     * nothing here sets it back to false, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; replaced after each successful LOAD or EXPAND
     * and read by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast helper uses it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * A new loader replaces this for each load and save, so onDestroy and CANCEL only reach the
     * most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created per EXPAND and kept in a field so CANCEL and onDestroy can call cancel() on it from
     * the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audioplayer_1604257916_b44b094a1f_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audioplayer_1604257916_b44b094a1f_PlaylistManager");
	}

    /**
     * Installs the playlist that EXPAND and SAVE will act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
            return currentPlaylist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// The service's Context is attached by the time onCreate runs, which getInstance needs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel the load on onDestroy as long as we're not in the middle of a save, and cancel
	 * any running expansion.
	 */
	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so a save already running is not marked cancelled; a
		// load is stopped by setting the loader's stopReason field.
		if (status != LoadStatus.SAVING) {
			if ((playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
			}
		}
		// The builder is cancelled whenever it is running or waiting, whatever the status.
		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isWaiting())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because onHandleIntent runs requests one at a time and would only reach
			// this intent after the running task finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) playlistStore.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
			    // stopSelf leads to onDestroy, which repeats the loader and builder cancellation.
			    stopSelf();
			}
		}
		// The CANCEL intent is still passed to super and queued, which is why onHandleIntent has
		// an empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called on a background thread when the service is started by startService.
	 * Handles the LOAD, EXPAND and SAVE actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// LOADING is set before the filename check, so a missing or empty name moves straight
			// to ERROR_LOADING with an error broadcast.
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without the extra get the 24-hour default; createLoadIntent always sets
				// 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Checked before the null result because a cancelled load also returns null; a
				// builder cancelled by an earlier EXPAND also counts here.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
				} else if (playlist == null) {
					// Not found, stale or failed to load; the status says which
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						// Notify receivers
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers can
						// read it through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Copied into a local so the whole expansion uses one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist currentPlaylist = Audioplayer_1604257916_b44b094a1f_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Example: the extra true with filename "a.pls" saves after expanding, and with
				// filename "" it does not.
				final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				Playlist playlist = null;
				// A CANCEL received before this point stops the expand before any resources are
				// read.
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new builder keeps the current playlist's id and name, and its four
						// URL fields are copied from it below.
						playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (playlistBuilder != null) {
		                    final String[] audioFiles = resources.getStringArray(filesResId);
		                    final String[] audioTitles = resources.getStringArray(titlesResId);
		                    final String[] descriptions = resources.getStringArray(descsResId);
		                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    playlistBuilder.baseURL = currentPlaylist.baseURL;
		                    playlistBuilder.manualResultsPageURL = currentPlaylist.manualResultsPageURL;
		                    playlistBuilder.resultsPageURL = currentPlaylist.resultsPageURL;
		                    playlistBuilder.trackInfoURL = currentPlaylist.trackInfoURL;
	                        playlist = playlistBuilder.addTracks(audioFiles, audioTitles, descriptions, trackTypes)
	                                                  .build();
                        }
					}
				}
				// A builder cancelled during build takes priority over a returned playlist.
				if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (playlist != null) {
					setStatus(LoadStatus.EXPANDED);
					// This receives the expanded playlist, which is stored just below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Notify receivers
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the static playlist with the expanded one before the broadcast,
						// as LOAD does.
						Audioplayer_1604257916_b44b094a1f_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);	
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// SAVE always acts on the static playlist; a null playlist or a missing filename
				// ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(Audioplayer_1604257916_b44b094a1f_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data
	 * passes the age check. Every other path returns null with status NOT_FOUND, ERROR_LOADING or
	 * STALE, or still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the data's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load returns without changing the status, so it stays LOADING.
				if (playlistStore.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) return null;
		        long ageMillis = (currentTimeMillis - playlistStore.timestamp);
		        // Example: maxAgeMillis 86400000 with a timestamp 25 hours back gives ageMillis
		        // 90000000, so STALE. A timestamp in the future gives a negative age and is also
		        // STALE. With maxAgeMillis 0, any age passes.
		        if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
		    		setStatus(LoadStatus.STALE);
		        } else {
				    Playlist playlist = playlistStore.getPlaylist(this);
		    		setStatus(LoadStatus.FRESH);
		    		// AudioService is told before onHandleIntent stores the playlist and
		    		// broadcasts PLAYLIST_LOADED.
		    		AudioService.onPlaylistLoaded(playlist);
		    		return playlist;
		        }
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * On success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)	{
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// A loader wrapping the playlist replaces playlistStore, so onDestroy treats this save
			// as the active store.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
	        try {
	        	playlistStore.save(this, filename);
	        	setStatus(LoadStatus.SAVED);
	        	sendSavedBroadcast(filename);
	        	return;
	        } catch (IOException e) {
				e.printStackTrace();
	        }
		}
		setStatus(LoadStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Every status change passes through here, so the field and the stored preference always
	 * match.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		writeStatusPreference(STATUS_PREFERENCE_KEY, status);
	}

	private void writeStatusPreference(String key, LoadStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(STATUS_PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
	        SharedPreferences.Editor editor = sharedPrefs.edit();
	        if (editor != null) {
	        	editor.putString(key, status.name());
	        	// setStatus is only called from onHandleIntent and its helpers, so this
	        	// synchronous disk write happens on the worker thread.
	        	editor.commit();
	        }
        }
	}
	
	/**
	 * Reads the stored status, so it works without a running service; returns UNKNOWN when nothing
	 * has been stored yet.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(STATUS_PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
	        if (sharedPrefs.contains(STATUS_PREFERENCE_KEY)) {
	        	status = LoadStatus.valueOf(sharedPrefs.getString(STATUS_PREFERENCE_KEY, LoadStatus.UNKNOWN.name()));
	        }
        }
        return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == LoadStatus.EXPANDING);
	}
	
	/**
	 * True only for LOADING or EXPANDING; finished, cancelled and error statuses all give false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus loadStatus = getStatus(context);
		return ((loadStatus == LoadStatus.LOADING) || (loadStatus == LoadStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus loadStatus = getStatus(context);
		return ((loadStatus == LoadStatus.SAVING) || (loadStatus == LoadStatus.EXPANDING));
	}
	
    /**
     * Create an action for loading a playlist, setting the filename of the downloaded manifest
     * or playlist file.
     * 
     * @param context   context to pass to Intent constructor.
     * @param filename  the name of the file to load.
     * @return the load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes startService deliver this intent to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1604257916_b44b094a1f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is read from the field when sent, so setStatus must run first, as every
	 * caller here does.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcaster.sendBroadcast(broadcastIntent);
	}

}
