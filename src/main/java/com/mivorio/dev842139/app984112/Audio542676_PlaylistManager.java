/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a saved
 * playlist if it is fresh enough, expanding the current playlist from string-array resources, and
 * saving it to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static is… helpers can answer from any context. Results go out as
 * local broadcasts carrying the status, filename or playlist id. The loaded or expanded playlist
 * is kept in a static field shared with AudioService-facing accessors. Cancel requests arrive
 * through onStartCommand on the main thread and flip volatile flags that the worker checks.
 */
package com.mivorio.dev842139.app984112;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev842139.app984112.Playlist.PlaylistBuilder;
import com.mivorio.dev842139.app984112.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542676_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app984112.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app984112.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app984112.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREFS_NAME = "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; it only changes on a successful, uncancelled load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio542676_PlaylistManager() {
		super("Audio542676_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers need no running
	 * service; the stored name must match a PlaylistStatus constant, since valueOf throws
	 * otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_KEY)) {
    			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    			readStatus = PlaylistStatus.valueOf(statusName);
    		}
    	}
    	return readStatus;
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null) {
    			ed.putString(key, value.name());
    			// commit writes synchronously, so a readStatus call made right after setStatus
    			// already sees the new value.
    			ed.commit();
    		}
    	}
	}

	public static String actionPrefix() {
		// Matches the start of every ACTION_ constant, including the broadcast actions, but not
		// the EXTRA_ keys, whose prefix lacks Audio542676.
		return "com.mivorio.dev842139.app984112.Audio542676.PlaylistManager.";
	}

	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio542676_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit. Without this extra, onHandleIntent falls back to
		// one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
    			Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// no filename - it isn't loaded any further
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast an error
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
	    			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
	    				// loading or expanding was cancelled - the Playlist isn't used
	    				// broadcast an error
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			} else if (playlist == null) {
	    				// playlist wasn't found, couldn't be read or is too old to be used
					// broadcast failure
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader reported a failure without
					// throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
	    			} else if (playlist != null) {
	    				// there is a valid Playlist
					// broadcast the new Playlist
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a fresh, uncancelled load replaces the shared playlist; a stale or
					// missing file leaves the previous one in place.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Copied to a local, so the rest of this branch works on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// A missing resource extra yields id 0, and getStringArray then throws
					// Resources.NotFoundException, so callers must supply all four arrays.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // filename was hopefully supplied...
	    			if (cancelled) {
	    				// expanding was cancelled - the Playlist isn't expanded
	    				// broadcast an error
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    				return;
	    			} else if (oldPlaylist != null) {
	    				Resources res = getResources();
	    				if (res != null) {
	    					// The builder keeps the old id and title, so receivers see the same
	    					// EXTRA_PLAYLIST_ID after expansion; it is stored in the field so a
	    					// cancel can reach it while addTracks runs.
	    					builder = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

		    				if (builder != null) {
		    					// expand the Playlist from the string array resources of file paths,
		    					// titles, descriptions and track types
		    					String[] files = res.getStringArray(filesResourceId);
		    					String[] titles = res.getStringArray(titlesResourceId);
		    					String[] descriptions = res.getStringArray(descriptionsResourceId);
		    					String[] trackTypes = res.getStringArray(trackTypesResourceId);
		    					// preserve playlist details
		    					builder.picture = oldPlaylist.picture;
		    					builder.podcastUrl = oldPlaylist.podcastUrl;
		    					builder.playlistUrl = oldPlaylist.playlistUrl;
		    					builder.description = oldPlaylist.description;
		    					// expand playlist
		    					playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
		    				}
	    				}
	    			}
	    			// build can still return a playlist after cancel, so the cancel flag is
	    			// checked first and any such result is dropped.
	    			if (builder != null && builder.isCancelled()) {
	    				// Expanding was cancelled
	    				// broadcast failure
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else if (playlist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// Receives the expanded playlist, called while currentPlaylist still holds the old one.
	    				AudioService.onPlaylistExpanded(playlist);
	    				if (playlist != null) {
	    					// Broadcast the Playlist
	    					Intent broadcast = new Intent();
	    					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = playlist;
	    					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(broadcast);
	    				}
	    				// Saving comes after the expanded broadcast, and savePlaylist moves the
	    				// status on to SAVED or ERROR_SAVING, so EXPANDED is not the final
	    				// recorded status.
	    				if (save) {
	    					// save the expanded playlist if asked to
	    					savePlaylist(playlist, filename);
	    				}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// broadcast error
						broadcastError(null, playlistId);
					}
				} else {
					// no oldPlaylist - we can't expand an empty one!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			// broadcast an error
	    			broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing has been loaded or expanded yet,
				// savePlaylist gets null and reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This must happen before super.onStartCommand, which only queues the intent
				// behind the job in progress; the flags let the running job stop now instead of
				// after it finishes.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the writer created by savePlaylist, so it is left alone; an
		// unfinished builder is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while the header
		// or body is being read.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example with the one-day default of 86,400,000 ms: a header stamped two
					// hours ago gives loadAge 7,200,000 and is read; one stamped a minute ahead
					// gives -60,000 and is STALE.
					final long loadAge = now - loader.timestamp;
					// a non-positive maximum age means no age limit; a timestamp in the
					// future counts as stale
					if (maxAgeMillis <= 0L || (loadAge >= 0L && loadAge <= maxAgeMillis)) {
						// AudioService is told of the playlist here, before onHandleIntent checks
						// for cancellation, and before currentPlaylist is replaced.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (filename != null && !"".equals(filename) && playlist != null) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for writing, which is why onDestroy spares it while the
			// status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers a null or empty filename, a null playlist and a failed write alike, each reported
		// as ERROR_SAVING with the filename if there is one.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast failure
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts from this instance; the preference copy
	 * serves the static queries below.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	/**
	 * These queries read the preference copy, so they work from any ContextWrapper, whether or not
	 * the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// broadcast success
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);	
	}

	/**
	 * Carries the current status so receivers can tell ERROR_LOADING, CANCELLED_LOADING,
	 * CANCELLED_EXPANDING, ERROR_EXPANDING and ERROR_SAVING apart; filename and id are added only
	 * when present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);		
	}
}
