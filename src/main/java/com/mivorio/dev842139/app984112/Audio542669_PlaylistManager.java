/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * helpers can read it without a service instance. The last loaded or expanded playlist is kept in
 * a static field that expand and save read, so a load (or setCurrentPlaylist) must come first.
 * Cancel requests are caught in onStartCommand on the main thread, where they flag the loader or
 * builder while the worker thread may still be using it.
 */
package com.mivorio.dev842139.app984112;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542669_PlaylistManager extends IntentService {
	/**
	 * Shared by every service instance and the static accessors; replaced after a successful load
	 * or expansion, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;
    /**
     * Written by the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; the same field holds the loader for reading and for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the last expansion, kept so cancellation from the main thread can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * it must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so for the rest of this instance later load
     * and expand requests report cancellation.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    
    /**
     * Actions and broadcasts share the prefix from getActionPrefix; for example, the loaded
     * broadcast is that prefix followed by broadcast.PLAYLIST_LOADED.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
        getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_ERROR = 
        getActionPrefix() + "broadcast." + "ERROR";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = 
        getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";
    
        
    private static final String EXTRA_FILENAME = 
        "com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID = 
        "com.mivorio.dev842139.app984112.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.mivorio.dev842139.app984112.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_STATUS = 
        "com.mivorio.dev842139.app984112.PlaylistManager.extra.STATUS";
    
    // The following extras are used when the manager action = EXPAND
    private static final String EXTRA_FILES_RES_ID = 
        "com.mivorio.dev842139.app984112.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = 
        "com.mivorio.dev842139.app984112.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.mivorio.dev842139.app984112.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.mivorio.dev842139.app984112.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.mivorio.dev842139.app984112.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PLAYLIST_MANAGER_PREFS = 
       "com.mivorio.dev842139.app984112.Audio542669.PlaylistManager";
    
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + 
        "action.LOAD";
    
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() +
        "action.EXPAND";
    
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + 
        "action.SAVE";
    
    private static final String ACTION_CANCEL = getActionPrefix() +  "action.CANCEL";

    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app984112.Audio542669.PlaylistManager.";
    }

    public Audio542669_PlaylistManager() {
		super("Audio542669_PlaylistManager");
	}

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age,
     * unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, 
        final String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, 
            Audio542669_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Reads the header first and reads the body only when the saved timestamp is recent enough, so
	 * the result is non-null only in the FRESH case. If the loader reports cancelled or failed
	 * after the header, no status is set here and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, 
		final long max_age_millisecs) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long dateNow = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					// Example with a one-day limit: a header stamped two hours ago gives an age of
					// 7,200,000 ms, within 86,400,000, so the playlist is read. A timestamp later
					// than now gives a negative age and is treated as stale.
					long age = dateNow - loader.timestamp;
					
	                if (max_age_millisecs <= 0 || 
	                    (age >= 0 && age <= max_age_millisecs)) 
	                {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
	                }
	                else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is caught before the broader IOException, so a missing
				// file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    /**
     * Reads the status that saveStatus stores as the enum name, so valueOf maps it back; UNKNOWN
     * when nothing has been saved. A stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context_wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            context_wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 
                MODE_PRIVATE);
        if(prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
   
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
	 * loader wrapping the playlist writes it, and SAVED or ERROR_SAVING is broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
	    if(playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
	    } else {
	        setStatus(PlaylistStatus.SAVING);
	    }
        
        loader = new Playlist.PlaylistLoader(playlist);
        
	    if(loader != null) {
	        try {
	            loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
	    }
	}

	/**
	 * Every status change is persisted so the static helpers and other components can see
	 * it.
	 */
	private void setStatus(PlaylistStatus playlist_status) {
	    status = playlist_status;
	    saveStatus(PLAYLIST_MANAGER_STATUS, status);
	}
	
   private void broadcastPlaylistSaved(final String filename) {
	       Intent intent = new Intent();
	       intent.setAction(BROADCAST_PLAYLIST_SAVED);
	       intent.addCategory(Intent.CATEGORY_DEFAULT);
	       intent.putExtra(EXTRA_FILENAME, filename);
	       broadcastManager.sendBroadcast(intent);
	}

    /**
     * commit writes synchronously on the calling worker thread, so the value is stored before the
     * broadcast that follows it is sent.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = 
            getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the error broadcast with the current status name, so callers set the failure status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
	    final String playlist_id) 
	{
		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_ERROR);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(EXTRA_STATUS, status.name());
		    if(filename != null) {
			    intent.putExtra(EXTRA_FILENAME, filename);	
		    }
		    
		    if(playlist_id != null) {
		        intent.putExtra(EXTRA_PLAYLIST_ID, 
		            playlist_id);
		    }
	    broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(final ContextWrapper context_wrapper) {
        return getStatus(context_wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context_wrapper) {
        PlaylistStatus status = getStatus(context_wrapper); 
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSavingOrExpanding(final ContextWrapper context_wrapper) {
        PlaylistStatus status = getStatus(context_wrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; every send call depends on this field being set
        // here.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not marked cancelled; loading
        // and expansion are stopped if still pending or running.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
       super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
        
        if(intent == null) return;

		final String action = intent.getAction();
		
		if(ACTION_LOAD_PLAYLIST.equals(action)) {
	       
		    // LOADING is persisted first so isLoadingOrExpanding reports the request while the
		    // file is read.
		    setStatus(PlaylistStatus.LOADING);
	        
	        final String filename = 
	            intent.getStringExtra(EXTRA_FILENAME);
	        
	        // Defaults to one day
	        final long max_age_millisecs = 
	            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	                DateUtils.DAY_IN_MILLIS);
	        
	        if(filename == null || "".equals(filename)) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
	            return;
	        }
	            
	        // Cancellation is checked after the load returns, so a cancel that arrives during the
	        // read overrides any result, even a fresh playlist that AudioService was already
	        // given.
	        Playlist playlist = loadPlaylist(filename, max_age_millisecs);
	        
	        // The playlist loading was cancelled
	        if(cancelled || (loader != null && loader.isCancelled()) || 
	            (expander != null && expander.isCancelled())) 
	        {
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
	        } 
	        // Playlist is fresh
	        else if(playlist != null) {
	            if(playlist != null) {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
		                playlist.id);
		            broadcastManager.sendBroadcast(broadcastIntent);
	            }
	        } 
	        // Playlist wasn't found, is stale or couldn't be loaded
	        else {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
	            // nothing was loaded.
	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcastIntent);
	        }
	        
		} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
		    
		    setStatus(PlaylistStatus.EXPANDING);
		    
	        // Expansion starts from the current playlist, so it needs an earlier successful load
	        // or a call to setCurrentPlaylist.
	        final Playlist playlist = currentPlaylist;
	        Playlist expanded_playlist = null;
	        
	        if(playlist == null) {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
	            return;
	        }
	        
	        String playlist_id = playlist.id;
	        
    		// All four array IDs must be supplied; the 0 default is not a valid resource ID, and
    		// getStringArray throws Resources.NotFoundException for it.
    		int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

	        int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descriptions_res_id = intent.getIntExtra(
	            EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int track_types_res_id = intent.getIntExtra(
	            EXTRA_TRACK_TYPES_RES_ID, 0);
	        
	        final String filename = 
	            intent.getStringExtra(EXTRA_FILENAME);
	        
	        boolean save_after_expanding = false;
	        // Saving after expansion is enabled only when the filename is not empty; savePlaylist
	        // still rejects a null filename with ERROR_SAVING.
	        if(!"".equals(filename)) {
	            save_after_expanding = intent.getBooleanExtra(
	                EXTRA_SAVE_AFTER_EXPANDING, false);
	        }
	        
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if(playlist != null) {
	            final Resources resources = getResources();
	            if(resources != null) {
	                                    
	                // The builder keeps the current playlist's id and title, copies its picture,
	                // URLs and description, and takes its tracks from the four parallel resource
	                // arrays.
	                this.expander = 
	                    new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	                         
	                if(this.expander != null) {
	                   
	                    final String[] files = 
	                        resources.getStringArray(files_res_id); 
	                    final String[] titles = 
	                        resources.getStringArray(titles_res_id); 
	                    final String[] descriptions = resources.
	                        getStringArray(descriptions_res_id);
	                    final String[] trackTypes = 
	                        resources.getStringArray(track_types_res_id); 
	                    this.expander.picture = playlist.picture;
	                    this.expander.podcastUrl = playlist.podcastUrl;
	                    this.expander.playlistUrl = playlist.playlistUrl;
	                    this.expander.description = playlist.description;
	                    expanded_playlist = this.expander
	                        .addTracks(files, titles, 
	                            descriptions, trackTypes).build();
	                }
	            }
	        }
	        
	        // A cancel from the main thread during addTracks or build takes precedence over any
	        // result.
	        if(this.expander != null && this.expander.isCancelled()) {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);   
	        } else if(expanded_playlist != null) {
	            setStatus(PlaylistStatus.EXPANDED);
	            
	            // Receives the expanded playlist; currentPlaylist is replaced only below.
	            AudioService.onPlaylistExpanded(expanded_playlist);
                if(expanded_playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = expanded_playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        expanded_playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
    	        
    	        // Saving moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
    	        // and sends its own broadcast.
    	        if(save_after_expanding) {
    	            savePlaylist(expanded_playlist, filename);
    	        }
	        } else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
	        }
	        
		} else if(ACTION_SAVE_PLAYLIST.equals(action)) {	        
            // Persists whatever is in currentPlaylist; with none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
	        final Playlist playlist = currentPlaylist;
	        final String filename = 
	            intent.getStringExtra(EXTRA_FILENAME);
	        savePlaylist(playlist, filename);
	        
		} else if (ACTION_CANCEL.equals(action)) {
		    // Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work the worker
	 * thread is still doing instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if(intent == null) {
	        return super.onStartCommand(intent, flags, startId);
	    }
	    
	    final String action = intent.getAction();
	    
	    if (ACTION_CANCEL.equals(action)) {
	        // Flag and stop any running work before the request is queued
	        cancelled = true;
		    if(loader != null) {
		        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    }

		    if (expander != null) {
	            expander.cancel();
		    }
	        // Ending the service leads to onDestroy, which runs its own cancellation checks as
	        // well.
	        stopSelf();
	    }
	    
	    // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
