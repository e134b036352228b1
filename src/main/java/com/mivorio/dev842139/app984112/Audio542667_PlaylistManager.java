/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. A LOAD request reads a saved playlist file and
 * accepts it only if its header timestamp is within a maximum age. The result is kept in a static
 * last playlist: EXPAND builds a new playlist from it plus tracks taken from four string-array
 * resources, and SAVE writes it to a file. Every step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can follow progress through the
 * static status helpers. A CANCEL request is intercepted on the main thread before queueing and
 * flags the current loader and builder, so the worker reports a cancelled status instead of a
 * result.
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
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so only
 * one load, expand or save runs at once.
 */
public class Audio542667_PlaylistManager extends IntentService {
	/**
	 * Loader for the request in progress; loadPlaylist creates a reading loader and savePlaylist a
	 * writing one, each replacing the previous.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel an
	 * expansion the worker is building.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
	 * send its name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a CANCEL request and read on the worker thread, hence
	 * volatile; this class only ever sets it to true.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a single service instance: a LOAD or EXPAND result stored here is what
	 * a later EXPAND or SAVE works on, and other classes reach it through getLastPlaylist and
	 * setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.";
	}

	/**
	 * The explicit 0L max age overrides the one-day default, so a load started this way never ends
	 * as STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent loadIntent = new Intent("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.action.LOAD", null, context, Audio542667_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME", playlistFileName);
		loadIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}


	/**
	 * Shared by saveStatus, which writes, and the static readStatus, which reads.
	 */
	private static final String STATUS_PREFS = "com.mivorio.dev842139.app984112.Audio542667.PlaylistManager";

	public Audio542667_PlaylistManager() {
		super("Audio542667_PlaylistManager");
	}

	/**
	 * The status persists in preferences, so it can be read while the service is not running;
	 * UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * True during LOADING and also during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as saving as well as SAVING itself.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * commit writes synchronously, so once setStatus returns, a readStatus call from another
	 * component sees the new value.
	 */
	private void saveStatus(String keyName, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				editor.commit();
			}

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every outcome broadcast goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


    /**
     * Keeps the field and the stored preference in step; status changes go through here rather
     * than by assigning the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
		saveStatus(PREFS_STATUS, status);
    }

	/**
	 * Runs on the main thread for each start request before IntentService queues the intent for
	 * the worker, which lets CANCEL reach a job that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for CANCEL before running anything on OUR thread
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.action.CANCEL".equals(action)) {
				// onHandleIntent checks this flag and the loader and builder states after its
				// work, and reports a CANCELLED status instead of a result.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service; we're done
				this.stopSelf();
			}
		}
	// Whether we did anything or not, "play it again, Sam"
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While status is SAVING the loader is left untouched, because it is the one writing the file;
	 * the builder is cancelled whenever it is running or pending, regardless of status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread. Each branch sets a starting status, does its work, then sets a
	 * final status and sends its outcome broadcast; CANCEL intents also arrive here after
	 * onStartCommand and fall through to the empty branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME");
				// One day applies only when the extra is absent.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist nextPlaylist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
					// Any of the three cancel signals wins over a loaded playlist: it is dropped
					// and lastPlaylist keeps its old value.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						// A null result means not found, stale, a failed header read or an I/O
						// error; the STATUS extra set by loadPlaylist lets receivers tell these
						// apart.
						if (nextPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver can fetch it
							// through getLastPlaylist.
							lastPlaylist = nextPlaylist;
							loadedIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME", playlistFileName);
							loadedIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.PLAYLIST_ID", nextPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}  else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME", playlistFileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// Reached for a null or empty file name; a null name means the error broadcast
					// carries no FILENAME extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if ("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist nextPlaylist = null;
				// Read once into a local so a setLastPlaylist call from another thread during
				// expansion cannot change which playlist is expanded.
				Playlist playlistToExpand = lastPlaylist;
				String playlistId = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;

					// Callers are expected to pass all four string-array resource IDs; a missing
					// extra defaults to 0 and is still passed to getStringArray.
					int filesArrayId = intent.getIntExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFileName = intent.getStringExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME");
					// Only an empty name disables saving; a null name leaves the flag as passed,
					// and savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived earlier ends the request here, before anything is
					// built.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before building so a CANCEL on the main thread
							// can reach it.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String [] files = resources.getStringArray(filesArrayId);
								String [] titles = resources.getStringArray(titlesArrayId);
								String [] descriptions = resources.getStringArray(descriptionsArrayId);
								String [] trackTypes = resources.getStringArray(trackTypesArrayId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								// Only the tracks come from the resource arrays. The picture,
								// feed and playlist URLs and description are copied from the
								// source playlist.
								builder.picture = playlistToExpand.picture;
								builder.podcastUrl = playlistToExpand.podcastUrl;
								builder.playlistUrl = playlistToExpand.playlistUrl;
								builder.description = playlistToExpand.description;
								nextPlaylist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// Checked after build, so a cancel during addTracks or build discards
					// nextPlaylist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (nextPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then lastPlaylist is replaced and
							// PLAYLIST_EXPANDED is sent; a requested save follows and sends its
							// own SAVED or ERROR broadcast.
							AudioService.onPlaylistExpanded(nextPlaylist);
							if (nextPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = nextPlaylist;
								expandedIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.PLAYLIST_ID", nextPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(nextPlaylist, playlistFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand, and
					// neither a file name nor an ID is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE always writes lastPlaylist; the intent carries only the target file name.
				Playlist playlistToSave = lastPlaylist;
				String playlistFileName = intent.getStringExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, playlistFileName);
			} else
			{
				// Cancel is handled before we get here.
			}
		}
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a missing name skips writing. On failure the error broadcast carries the
	 * requested name, or no name if it was null.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFileName) {
		String error = null;
		boolean success = true;
		if (playlistToSave == null || playlistFileName == null || "".equals(playlistFileName)) {
			success = false;
			error = playlistFileName;
		} else {
			// Set again here because the EXPAND path arrives with status EXPANDED.
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any reading loader left from an earlier LOAD, so onDestroy's SAVING check
			// applies to this writer.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, playlistFileName);
				} catch (IOException e) {
					success = false;
					error = playlistFileName;
					e.printStackTrace();
				}
			}
		}
		if (success) {
			this.setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFileName);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(error, null);
		}
	}

	/**
	 * Returns a playlist only on a fresh read; every other outcome returns null and leaves the
	 * reason in status. A header read that ends cancelled or failed without throwing leaves status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the header read, so time spent reading does not add to the measured
				// age.
				long loadTimeMilliSecs = System.currentTimeMillis();
				playlistLoader.readHeader(this, playlistFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// With the one-day default of 86,400,000 ms, a header stamped 3,600,000 ms
					// before now gives an age of 3,600,000 and is read as FRESH. One stamped
					// 90,000,000 ms earlier is STALE, and a timestamp later than now gives a
					// negative age, which is also STALE.
					long ageMilliSecs = loadTimeMilliSecs - playlistLoader.timestamp;
					// A max age of zero or less accepts a saved copy of any age
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						playlist = playlistLoader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation, so
						// it can hear of a playlist that is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastSaved(String playlistFileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * STATUS always comes from the current status field, so callers set the final status before
	 * calling; FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev842139.app984112.Audio542667.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.STATUS", status.name());
		if ( fileName != null) {
			errorIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME", fileName);
		}
		if ( playlistId!= null) {
			errorIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
