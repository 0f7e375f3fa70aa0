/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix. The last
 * playlist loaded or expanded is kept in a static field that other classes read and set, and
 * AudioService is told of each such playlist. Every step records a LoadStatus both in a field and
 * in a private preferences file, so static helpers can read the state from any context without a
 * service instance. Cancel requests are caught in onStartCommand on the main thread, so they can
 * set a flag and stop the active loader or builder while another request is still being handled.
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

public class Audioplayer_1604256598_e511aaf8b7_PlaylistManager extends IntentService  
{

    // Prefix of the actions used by this service and its broadcasts.
    public static String getActionPrefix () { return "com.vellalix.Audioplayer_1604256598_e511aaf8b7.PlaylistManager."; }

    // Actions recognized in incoming "intents".
    private static final String ACTION_LOAD = getActionPrefix () + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix () + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix () + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix () + "action.CANCEL";

    // Extra data keys of incoming intents and outgoing broadcasts.
    private static final String EXTRA_STATUS = "com.vellalix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.vellalix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.vellalix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.vellalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.vellalix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.vellalix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the private preferences file that holds the last status under the key "STATUS";
     * readStatus opens the same name, which lets static callers see what setStatus wrote.
     */
    private static final String PREFS_FILENAME = "com.vellalix.Audioplayer_1604256598_e511aaf8b7.PlaylistManager";
	
    /**
     * Static, so it outlives any one service instance and is shared with code that calls the
     * getter and setter; the worker thread replaces it after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist (Playlist p)
    {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
    private LocalBroadcastManager broadcastManager;

    /**
     * Both fields point at the most recent loader or builder, replaced at the start of each load,
     * save or expand, so a cancel reaches only the operation currently running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Set only by a cancel request and never reset, so once it is true every later load or expand
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled = false;
    
    public Audioplayer_1604256598_e511aaf8b7_PlaylistManager() 
    {
        super("Audioplayer_1604256598_e511aaf8b7_PlaylistManager");
    }

    @Override
    public void onCreate ()
    {
    	super.onCreate ();
    	
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy ()
    {
        // A save under way is left alone here, so onDestroy marks a load or save as cancelled only
        // when the recorded status is something other than SAVING.
        if (status != LoadStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isLoading () || playlistLoader.isSaving ())
                {
                    playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
                }
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning () ||
                    playlistExpander.isWaiting ())
                playlistExpander.cancel ();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, which is why a cancel
     * can take effect while onHandleIntent is busy with an earlier request.
     */
    @Override
    public int onStartCommand (Intent a_intent, int flags, int startId)
    {
        if (a_intent != null)
        {
            String action = a_intent.getAction ();

            if (ACTION_CANCEL.equals (action))
            {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel ();

                this.stopSelf ();
            }
        }

        // The cancel intent is still passed on and queued; it reaches onHandleIntent later, where
        // it does nothing.
        return super.onStartCommand (a_intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent a_intent)
    {
        if (a_intent != null)
        {
            String action = a_intent.getAction ();

            Intent intent;

            if (ACTION_LOAD.equals(action))
            {
            	setStatus (LoadStatus.LOADING);
            	
                String filename = a_intent.getStringExtra(EXTRA_FILENAME);
                // Default maxAgeMilliSecs is 1 day (24 hours).
                long maxAgeMillisecs = a_intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

                // An empty or missing filename ends the request at once with ERROR_LOADING and an
                // error broadcast without a filename extra.
                if (filename == null ||
                    "".equals(filename))
                {
                	setStatus (LoadStatus.ERROR_LOADING);
                	
                	broadcastError (filename, null);
                return;
                }

                // Read the playlist.
                Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);

                // Cancellation is checked after the load returns, so a playlist read in full is
                // still dropped and reported as CANCELLED_LOADING if a cancel arrived meanwhile.
                if (cancelled || 
                    (playlistLoader != null &&
                    playlistLoader.isCancelled ()) ||
                    (playlistExpander != null && playlistExpander.isCancelled ()))
                {
                	setStatus (LoadStatus.CANCELLED_LOADING);
                	
                	broadcastError (filename, null);
                }
                else
                {
                    if (playlist != null)
                    {
                    	if (playlist != null)
                        {
                            intent = new Intent ();
                            intent.setAction(Audioplayer_1604256598_e511aaf8b7_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast (intent);
                        }
                    }
                    else
                    {
                        
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. The status
                        // is sent along so receivers can tell these apart.
                        intent = new Intent ();
                        intent.setAction(Audioplayer_1604256598_e511aaf8b7_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra (Audioplayer_1604256598_e511aaf8b7_PlaylistManager.EXTRA_STATUS, status.name ());
                        intent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus (LoadStatus.EXPANDING);
            	
                // The expansion reads whatever currentPlaylist holds at this moment, so a load
                // must have succeeded first; with none, the request ends in ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                Playlist playlist = null;
                
                if (oldPlaylist != null)
                {
                    // Make a temp copy of playlist's id so 
                	// we still have it after the old playlist has gone.
                    String oldPlaylistId = oldPlaylist.id;
                    
	                // A missing resource id extra arrives as 0 and is passed to getStringArray
	                // unchanged.
	                int filesResId = a_intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
	                int titlesResId = a_intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = a_intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = a_intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
	
	                String filename = null;
	                boolean saveAfterExpanding = false;
	
	                filename = a_intent.getStringExtra (EXTRA_FILENAME);
	                // An empty filename turns off saving; a null filename leaves the flag as sent,
	                // and savePlaylist then rejects the null and reports ERROR_SAVING.
	                if ("".equals(filename))
	                {
	                    filename = null;
	                    saveAfterExpanding = false;
	                }
	                else
	                    saveAfterExpanding = a_intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
	                    
	
	                if (cancelled)
	                {
	                	setStatus (LoadStatus.CANCELLED_EXPANDING);
	                	
	                	broadcastError (null, oldPlaylist.id);
	                	return;
	                }
	                else
	                {
	                    if (oldPlaylist != null)
	                    {                    
		                    Resources res = getResources ();
		                    if (res != null)
		                    {                    
			                    String[] files = null;
			                    String[] titles = null;
			                    String[] descriptions = null;
			                    String[] trackTypes = null;
			
			                    // The builder starts from the old playlist's id and name, and the
			                    // lines below copy over its other metadata so only the track list
			                    // grows.
			                    playlistExpander = new Playlist.PlaylistBuilder (oldPlaylist.id, oldPlaylist.name);
			
			                    if (playlistExpander != null)
			                    {
			                        files = res.getStringArray (filesResId);
			                        titles = res.getStringArray (titlesResId);
			                        descriptions = res.getStringArray (descriptionsResId);
			                        trackTypes = res.getStringArray (trackTypesResId);
			
			                        playlistExpander.title = oldPlaylist.title;
			                        playlistExpander.description = oldPlaylist.description;
			                        playlistExpander.version = oldPlaylist.version;
			                        playlistExpander.iconUrl = oldPlaylist.iconUrl;
			                        playlistExpander.language = oldPlaylist.language;
			                        
		                            // The four arrays are handed over as read from resources;
		                            // addTracks then build produce the new playlist that replaces
		                            // the old one.
		                            playlist = playlistExpander.addTracks (files, 
			                                titles, 
			                                descriptions, 
			                                trackTypes).build ();
			
			                    }
	                    	}
	                    }
	                }
	
	                // A cancel that reached the builder takes priority over a built playlist, so a
	                // finished build is discarded if the builder reports itself cancelled.
	                if (playlistExpander != null &&
	                    playlistExpander.isCancelled ())
	                {
	                	setStatus (LoadStatus.CANCELLED_EXPANDING);
	                	
	                	broadcastError (null, oldPlaylistId);
	                }
	                else if (playlist != null)
	                {
	                	setStatus (LoadStatus.EXPANDED);
	                	
	                    // Called with the new playlist, before currentPlaylist is switched to it.
	                    AudioService.onPlaylistExpanded (playlist); 
	                	
	                    if (playlist != null)
	                    {
	                        intent = new Intent ();
	                        intent.setAction(Audioplayer_1604256598_e511aaf8b7_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                        intent.addCategory(Intent.CATEGORY_DEFAULT);
	
	                        currentPlaylist = playlist;
	
	                        intent.putExtra(Audioplayer_1604256598_e511aaf8b7_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	                        
	                        broadcastManager.sendBroadcast(intent);
	                    }
	                        
	                    // Saving happens after the expanded broadcast, so receivers see
	                    // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
	                    if (saveAfterExpanding)
	                        savePlaylist (playlist, filename);
	                }
	                else
	                {
	                	setStatus (LoadStatus.ERROR_EXPANDING);
	                	
	                    broadcastError (null, oldPlaylistId);
	                }
                }
                else
                {
                	setStatus (LoadStatus.ERROR_EXPANDING);
                	
                	broadcastError (null, null);
                }
                	
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again itself; setting it here first keeps onDestroy
            	// from cancelling the loader during this request.
            	setStatus (LoadStatus.SAVING);
            	
            	// Saves whatever playlist is current at this point, so the result depends on the
            	// loads and expands handled before this intent.
            	savePlaylist (currentPlaylist, a_intent.getStringExtra (EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is young enough. Otherwise it
     * returns null, and the status is NOT_FOUND, STALE or ERROR_LOADING, or stays LOADING if the
     * loader was cancelled without throwing.
     */
    private Playlist loadPlaylist (String a_filename, long a_maxAgeMillisecs)
    {
        Playlist playlist = null;

        // A fresh loader is stored in the field before loading so onDestroy and a cancel request
        // can set its stopReason while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load (Audioplayer_1604256598_e511aaf8b7_PlaylistManager.this,
                					a_filename);

                if (!playlistLoader.isCancelled () &&
                    !playlistLoader.isFailed ())
                {
                    // Example: now = 10,000, timestamp = 4,000 gives age 6,000; with a limit of
                    // 5,000 the playlist is STALE, and with a limit of 0 or less it is always
                    // accepted.
                    long playlistAge = now - playlistLoader.timestamp;

                    // If playlistAge is < 0 then the file had a timestamp from the future, so it is treated as stale.
                    if (a_maxAgeMillisecs <= 0 ||
                        (playlistAge >= 0 && playlistAge <= a_maxAgeMillisecs))
                    {
                        playlist = playlistLoader.getPlaylist (this);

                        setStatus (LoadStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent decides
                        // whether to keep it, so it is told even if a cancel then causes the
                        // result to be discarded.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                    else
                        setStatus (LoadStatus.STALE);
                }
                else if (playlistLoader.isFailed ())
                    setStatus (LoadStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is caught before IOException, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus (LoadStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace ();
                setStatus (LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist (Playlist a_playlist, String a_filename)
    {
        // A null playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (a_playlist != null &&
            a_filename != null &&
            !("".equals (a_filename)))
        {
        	setStatus (LoadStatus.SAVING);
        	
            // The new loader wraps the playlist being saved and replaces the field, so a later
            // cancel or onDestroy acts on this save.
            playlistLoader = new Playlist.PlaylistLoader (a_playlist);

            if (playlistLoader != null)
            {
	            try
	            {
	                playlistLoader.save (this, a_filename);
	               
                	setStatus (LoadStatus.SAVED);
                	
                	broadcastSaved (a_filename);
                	
                	// Returning here is what keeps a successful save from reaching the error
                	// status and broadcast below.
                	return;
	            }
	            catch (IOException ex)
	            {
	                ex.printStackTrace();
	                // And fall through to error.
	            }
            }
            
            
        }

        setStatus (LoadStatus.ERROR_SAVING);
    	
        broadcastError (a_filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored copy read by readStatus
     * always move together.
     */
    private void setStatus (LoadStatus a_status)
    {
    	status = a_status;
    	
    	writeStatus ("STATUS", a_status);
    }
    
    private void writeStatus (String a_key, LoadStatus a_status)
	{
		SharedPreferences prefs = getSharedPreferences (PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit ();
			if (prefsEditor != null)
			{
				prefsEditor.putString (a_key, a_status.name ());
				
				// commit writes synchronously, so the new status is on disk before the worker
				// moves to its next step.
				prefsEditor.commit ();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; any stored value came from
	 * LoadStatus.name, so valueOf gets a name it knows.
	 */
	static LoadStatus readStatus (ContextWrapper a_context)
	{
    	LoadStatus result = LoadStatus.UNKNOWN;
    	
		SharedPreferences prefs = a_context.getSharedPreferences (PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains ("STATUS"))
        		result = LoadStatus.valueOf (prefs.getString ("STATUS", LoadStatus.UNKNOWN.name ()));
		}
		
		return result;
	}
	
	static boolean isExpanding (ContextWrapper a_context)
	{
		return readStatus (a_context) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper a_context)
	{
    	LoadStatus status = readStatus (a_context);
    	
        // LOADING and EXPANDING both count as work in progress, so callers can avoid starting
        // another load or expand while one is marked active.
        return status == LoadStatus.LOADING ||
        			status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper a_context)
	{
    	LoadStatus status = readStatus (a_context);
    	
        return status == LoadStatus.SAVING ||
        			status == LoadStatus.EXPANDING;
	}

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
     * intent is accepted however old its file is.
     */
    static Intent createLoadIntent (Context a_context, String a_filename)
    {
        Intent intent = new Intent (ACTION_LOAD, null, a_context, Audioplayer_1604256598_e511aaf8b7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, a_filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	private void broadcastSaved (String a_filename)
	{
		Intent intent;
		intent = new Intent ();
		intent.setAction(Audioplayer_1604256598_e511aaf8b7_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, a_filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError (String a_filename, String a_playlistId)
	{
		Intent intent;
		intent = new Intent ();
		intent.setAction(Audioplayer_1604256598_e511aaf8b7_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current status goes in every error, so receivers can tell NOT_FOUND, ERROR_SAVING or
    	// a cancelled state apart; filename and playlist id are added only when known.
    	intent.putExtra (EXTRA_STATUS, status.name ());
		if (a_filename != null)
			intent.putExtra (EXTRA_FILENAME, a_filename);
		if (a_playlistId != null)
			intent.putExtra (EXTRA_PLAYLIST_ID, a_playlistId);
		broadcastManager.sendBroadcast(intent);
	}
    
}
