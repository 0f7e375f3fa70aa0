/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time, and reports
 * each outcome to in-process receivers through LocalBroadcastManager. A load reads a playlist
 * file, checks its age and publishes it as the static current playlist. An expand rebuilds the
 * current playlist from four string-array resources and can then save it. A save writes the
 * current playlist to a file. Every state change goes through setStatus, which also stores the
 * status in shared preferences so other components can poll it through the static helpers. Cancel
 * intents are caught in onStartCommand on the main thread, so they reach work that is already
 * running.
 */
package com.vellalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.vellalix.Playlist.PlaylistBuilder;
import com.vellalix.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604259958_fda822cc5c_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix of every action and broadcast name; getActionPrefix exposes it to other
	 * classes.
	 */
	protected static final String ACTION_PREFIX = "com.vellalix.Audioplayer_1604259958_fda822cc5c.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extras use a shorter prefix than the actions, so the two families of names can't be built
	 * from one another.
	 */
	protected static final String EXTRA_FILENAME = "com.vellalix.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.vellalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = "com.vellalix.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.vellalix.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_FILES_RES_ID = "com.vellalix.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.vellalix.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Name of the shared preferences file that holds the last status
	private static final String PREFS_FILENAME = "com.vellalix.Audioplayer_1604259958_fda822cc5c.PlaylistManager";
	// Preference key of the last status
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy and sendErrorBroadcast read it.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue is empty.
	 * Load and expand set it; expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only on the main thread. Once true, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on the worker thread, but read on the main thread to request cancellation, hence
	 * volatile.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audioplayer_1604259958_fda822cc5c_PlaylistManager()
	{
		super("Audioplayer_1604259958_fda822cc5c_PlaylistManager");
	}	

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		if (status != LoadStatus.SAVING)	// Can't cancel if already saving!
		{
			if ((playlistLoader != null) &&
					(playlistLoader.isLoading() || playlistLoader.isSaving()))
			{
				// Setting stopReason is the only way the loader is asked to stop. The worker sees
				// the request later through isCancelled.
				playlistLoader.stopReason = PlaylistLoader.StopReason.CANCELLED;
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isWaiting() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before the intent is queued, so running work is flagged at once instead of
		// after it finishes. The cancel intent is still passed to super and later reaches
		// onHandleIntent as a no-op.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistLoader != null)
			{
				playlistLoader.stopReason = PlaylistLoader.StopReason.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default limit is 86400000 ms, which is 24 hours.
				// createLoadIntent passes 0, and that value disables the age check in
				// loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if((filename != null) && !("".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading, so even a playlist that loaded fine is dropped if a
					// cancel arrived meanwhile. playlistExpander may still hold a builder from an
					// earlier expand in this instance.
					if (cancelled   ||
							(	((playlistLoader != null) && playlistLoader.isCancelled()) ||
								((playlistExpander != null) && playlistExpander.isCancelled())	)	)
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
					
					// A null result covers the STALE, NOT_FOUND and ERROR_LOADING outcomes. The
					// unavailable broadcast carries the status name so receivers can tell these
					// apart.
					if (playlist != null)
					{
						handlePlaylistLoaded(playlist, filename);
					}
					else
					{
						handlePlaylistUnavailable(filename);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(LoadStatus.EXPANDING);
				// The local copy pins the playlist being expanded, even though the static field is
				// reassigned further down.
				final Playlist currentPlaylist = Audioplayer_1604259958_fda822cc5c_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null)
				{
					final String playlistID = currentPlaylist.id;
					// Each id defaults to 0, which is not a valid resource id, so getStringArray
					// would throw. The caller must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder starts with the current id and name. The metadata copied
							// below lets the expanded playlist keep author, image, description and
							// info.
							playlistExpander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final PlaylistBuilder expander = playlistExpander;
								expander.author = currentPlaylist.author;
								expander.image = currentPlaylist.image;
								expander.description = currentPlaylist.description;
								expander.info = currentPlaylist.info;
								expandedPlaylist = expander.addTracks
										(files, titles, descriptions, trackTypes).build();
							}
						}	// if (resources != null)
					}	// else...if (currentPlaylist != null)
					
					// Checked after build because onStartCommand or onDestroy may call cancel()
					// from the main thread while the build runs.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistID);
						return;
					}
					
					if (expandedPlaylist != null)
					{
						// Order of steps: the status becomes EXPANDED, AudioService is told, the
						// static playlist is replaced, the broadcast goes out, and only then does
						// an optional save move the status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1604259958_fda822cc5c_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistID);
						return;
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever the static current playlist holds; if that is null, the result is
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is already handled in onStartCommand()
			}
		}
	}

	private void handlePlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is published before the broadcast, so receivers that call
			// getCurrentPlaylist already see it.
			Audioplayer_1604259958_fda822cc5c_PlaylistManager.currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void handlePlaylistUnavailable(String filename)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_STATUS, status.name());
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Returns a playlist only when the status becomes FRESH. The clock is read before load, so age
	 * is measured from when the request began. Example: with a limit of 86400000 and a timestamp
	 * 25 hours old, age is 90000000, which is over the limit, so the status is STALE and the
	 * result is null. A negative age, from a timestamp ahead of the clock, is also stale. A
	 * cancelled load that did not fail leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistLoader = new PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null)
		{
			try
			{
				final long systemTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					final long age = systemTime - playlistLoader.timestamp;
					if ((maxAgeMillisecs <= 0L) ||
							((age >= 0L) && (age <= maxAgeMillisecs)))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(LoadStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) ||
				(filename == null) || "".equals(filename))
		{
			setStatus(LoadStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(LoadStatus.SAVING);
		// The new loader replaces the field, so a cancel reaching onStartCommand can still set its
		// stopReason. onDestroy skips it while the status is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try
		{
			playlistLoader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			sendSavedBroadcast(filename);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void setStatus(LoadStatus status)
	{
		// The field and the preference are both written; commit() is synchronous, so readStatus
		// sees the new value once this returns.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * @param key preference key
	 * @param value status to store
	 */
	private void saveStatus(String key, LoadStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a LoadStatus constant name.
	 */
	static LoadStatus readStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			status = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the stored status rather than the instance field, so callers need no reference to
		// the running service.
		return (readStatus(context) == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING) ||
				(status == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING) ||
				(status == LoadStatus.EXPANDING);
	}

	/**
	 * Passes a max age of 0, so a load started this way accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1604259958_fda822cc5c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	/**
	 * The current status name is always attached; filename and playlist id are added only when
	 * non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(errorIntent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
