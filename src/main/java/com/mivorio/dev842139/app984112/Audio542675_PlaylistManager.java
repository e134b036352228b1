/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers at the end can read
 * progress from any ContextWrapper without the service instance. A load reads the file header
 * first and rejects a timestamp outside the allowed age; otherwise it reads the playlist and makes
 * it the static current playlist. An expand builds a new playlist from the current one plus tracks
 * from four string-array resources, and may then save it. Cancellation arrives through
 * onStartCommand on the main thread, which marks the active loader or builder cancelled, while
 * onHandleIntent checks those flags after each step.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542675_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app984112.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app984112.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app984112.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app984112.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	/**
	 * Single SharedPreferences key under which setStatus writes the latest PlaylistStatus name and
	 * getStatus reads it.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives any single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only when a load or expand
	 * succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Once set by a cancel request, this stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio542675_PlaylistManager() {
		super("Audio542675_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio542675_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a playlist from this
		// intent is accepted however old its header timestamp is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the header is read, so the time spent reading does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.readHeader(this, fileName);
				// On this early return the status stays LOADING, and onHandleIntent then
				// broadcasts NOT_LOADED or a cancellation carrying that status.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return null;
				}
				long age = now - playlistLoader.timestamp;
				// A negative age, meaning a header timestamp in the future, is also treated as
				// stale. Example: with the one-day default of 86,400,000 ms and a header written
				// 90,000,000 ms before now, the age exceeds the limit, so the status becomes STALE
				// and null is returned.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the loaded broadcast goes out, and it is told even
				// when a cancellation found afterwards turns the result into an error.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			// Only saveStatus writes this key, always with an enum name(), so valueOf receives a
			// valid constant name.
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a file is not marked cancelled while the status is SAVING; the
		// expander is cancelled whatever the status is.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the cancel reaches a
			// loader or builder that onHandleIntent is still busy with; the cancel intent itself
			// is later queued and ignored there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to one day; createLoadIntent always
				// supplies 0 instead.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist p;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					p = loadPlaylist(fileName, maxAgeMilliseconds);
					// The cancellation check comes before the result check, so a playlist that did
					// load is still reported as cancelled and does not become currentPlaylist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (p != null) {
						broadcastPlaylistLoaded(fileName, p);
					} else {
						// The broadcast carries the status, which tells listeners whether the file
						// was STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// The static field is copied once so that a change from another thread cannot swap
				// the source playlist partway through an expand.
				Playlist currentPlaylistCopy = currentPlaylist;
				if (currentPlaylistCopy == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylistCopy.id;
				// A missing resource id defaults to 0, which is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean shouldSaveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistCopy.id);
					return;
				} else {
					Resources r = getResources();
					if (r != null) {
						playlistExpander = new Playlist.PlaylistBuilder(currentPlaylistCopy.id, currentPlaylistCopy.title);
						if (playlistExpander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// The builder is read once into a local, and the source playlist's
							// picture, owner class, URLs and description are copied onto it so the
							// expanded playlist keeps them.
							Playlist.PlaylistBuilder expander = playlistExpander;
							expander.picture = currentPlaylistCopy.picture;
							expander.ownerClassName = currentPlaylistCopy.ownerClassName;
							expander.podcastUrl = currentPlaylistCopy.podcastUrl;
							expander.playlistUrl = currentPlaylistCopy.playlistUrl;
							expander.description = currentPlaylistCopy.description;
							p = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand or onDestroy while addTracks or
				// build runs, and then cancellation wins over any result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. currentPlaylist becomes p in
					// broadcastPlaylistExpanded.
					AudioService.onPlaylistExpanded(p);
					broadcastPlaylistExpanded(p);
					// The save runs only after listeners have received EXPANDED; savePlaylist then
					// moves the status on to SAVING and then SAVED or ERROR_SAVING.
					if (shouldSaveAfterExpanding) {
						savePlaylist(p, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds; if no load or expand has succeeded
				// and setCurrentPlaylist was never called, it is null and the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(Playlist p, String fileName) {
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader with a writer means onDestroy and onStartCommand now act on
			// this save rather than on an earlier load.
			this.playlistLoader = new Playlist.PlaylistLoader(p);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The field and the stored preference always change together, so the in-service status and the
	 * one seen by the static helpers match.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistLoaded(final String fileName, Playlist p) {
		if (p == null) {
			return;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is assigned before sending, so receivers that call getCurrentPlaylist
		// get the new playlist.
		currentPlaylist = p;
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (p == null) {
			return;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// status.name() reads the volatile field at send time, so it reflects the most recent
		// setStatus call.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so the stored status is on disk before the
				// broadcast that follows setStatus goes out.
				ed.commit();
			}
		}
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio542675_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING also counts as loading, so isLoading is true during an expand as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
