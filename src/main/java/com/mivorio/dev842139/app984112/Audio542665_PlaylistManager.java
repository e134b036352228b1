/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and rejects it when it is older than a maximum age. EXPAND builds a full playlist from the
 * shared playlist plus four string-array resources, and can save the result afterwards. SAVE
 * writes the shared playlist to a file. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, where the static readStatus helpers read it back, and results go out
 * as local broadcasts. A successful load or expand stores the static sharedPlaylist, and EXPAND
 * and SAVE read it, so one of those must come first.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio542665_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Loader and builder of the job in progress; onStartCommand and onDestroy reach them from the
	 * main thread to cancel that job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared here, so later LOAD and EXPAND jobs handled by the
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; it is the only input that EXPAND and SAVE
	 * work on.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Serves both as the SharedPreferences file name and as the base of every action string.
	 */
	private static final String PREFS_NS = "com.mivorio.dev842139.app984112.Audio542665.PlaylistManager";
	
	private static final String ACTION_PREFIX = PREFS_NS + ".";

	// Extras use a prefix without the "Audio542665" part.
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app984112.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Key under which setStatus stores the enum name, read back by readStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	public Audio542665_PlaylistManager() {
		super("Audio542665_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * the limit is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent i = new Intent(ACTION_LOAD, null, context, Audio542665_PlaylistManager.class);
		
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age);
					
					// Checked after the load returns, so a CANCEL that arrived during the read
					// discards even a playlist that loaded.
					if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled()) ) {
						if (playlist != null) {
							handleActionLoadSuccess(filename, playlist);
						} else {
							// The status extra tells listeners why: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the header read ended cancelled
							// or failed without an exception.
							handleActionLoadFailed(filename, playlist);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so every later step uses the same playlist even if the
				// static changes.
				final Playlist savedPlaylist = sharedPlaylist;
				if (savedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = savedPlaylist.id;
				
				// A missing extra yields id 0, and Resources.getStringArray throws
				// NotFoundException for an id that is not an array resource.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean save_after = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylist.id);
					return;
				} else {
					if (savedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(savedPlaylist.id,
																	savedPlaylist.title);
							if (expander != null) {
																
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] track_types = res.getStringArray(trackTypesResId);
								
								expander.picture = savedPlaylist.picture;
								expander.podcastUrl = savedPlaylist.podcastUrl;
								expander.playlistUrl = savedPlaylist.playlistUrl;
								expander.description = savedPlaylist.description;
								
								playlist = expander
											.addTracks(files,
												titles,
												descriptions,
												track_types)
											.build();
							}
						}
					}
				}
				// The builder can be cancelled from the main thread while addTracks or build runs,
				// so this check wins over a non-null result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null){
					
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					
					handleActionExpandSuccess(playlist);

					if (save_after) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without a prior load or expand, sharedPlaylist is null and this ends as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, ahead of the queue, so it can flag the
		// job that is running now. The CANCEL intent is still queued afterwards, and
		// onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// A loader that is writing a save is left as it is, so only a pending or running read is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isPending() || loader.isRunning() )) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)
			) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// From here on the loader field is this writer, so a CANCEL now targets the save.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Reads only the header first, to get the timestamp. The full playlist is read only when it is
	 * fresh enough. On a stale file, a missing file, an IO error or a cancelled header read, it
	 * returns null and the status records which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				final long now = System.currentTimeMillis();

				loader.readHeader(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Ignore
				} else {
					// Example: with a limit of 86,400,000 ms (one day), a file written 25 hours
					// ago has age 90,000,000 and is STALE. A timestamp in the future gives a
					// negative age and is also STALE.
					final long age_millisecs = now - loader.timestamp;
					if (max_age_millisecs > 0 && (age_millisecs < 0
							|| age_millisecs > max_age_millisecs)) {
						
						setStatus(PlaylistStatus.STALE);
						
					} else {
						result = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				}
            } catch (FileNotFoundException ex) {
				
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		
		return result;
	}
	
	/**
	 * Must run before broadcastError and handleActionLoadFailed, because they put this field's
	 * name into the intent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the worker goes on to
				// broadcast.
				ed.commit();
			}
		}
	}
	
	private void handleActionLoadFailed(String filename, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(ACTION_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		broadcaster.sendBroadcast(i);
	}
	
	private void handleActionLoadSuccess(String filename, Playlist playlist) {
		if (playlist != null) {
			
			Intent i = new Intent();
			i.setAction(ACTION_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void handleActionExpandSuccess(Playlist playlist) {
		if (playlist != null) {
			
			Intent i = new Intent();
			i.setAction(ACTION_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. A stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				final String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		
		return result;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		// EXPANDING counts as loading here, and isSaving counts it too.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

}
