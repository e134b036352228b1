/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each job records its progress in a
 * PlaylistStatus that setStatus keeps both in the volatile field and in private SharedPreferences,
 * so the static isLoading/isExpanding/isSaving helpers can read it from other components. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which a later EXPAND or SAVE intent
 * then works from, so LOAD has to come before either. CANCEL is handled at once in onStartCommand,
 * which flags the in-flight loader and expander rather than waiting its turn in the queue.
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

public class Audio542680_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.mivorio.dev842139.app984112.Audio542680.";
    /**
     * Name of the preferences file in which only the "STATUS" key is written and read.
     */
    private static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
    // Extras use a prefix without the "Audio542680." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app984112.PlaylistManager.extra.";

    public static final String ACTION_LOAD   = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Private, so createLoadIntent is the only shown way to set it; onHandleIntent falls back to
     * one day when it is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * String-array resource ids read by EXPAND; an absent extra gives id 0.
     */
    public static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_LOADED      = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED    = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED       = PACKAGE_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                = PACKAGE_PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Carries PlaylistStatus.name(), taken from the status field at the moment the broadcast is
     * built.
     */
    public static final String EXTRA_STATUS			          = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";

    // Last status set by this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is handled, so
     * every broadcast method can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio542680_PlaylistManager() {
        super("Audio542680_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a playlist from this intent
     * loads however old its header timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542680_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the header first and the full playlist only when the header is fresh enough. It
     * returns null when the file is missing, on an IO error, when the playlist is stale, or when
     * readHeader leaves the loader cancelled or failed (in that last case the status stays
     * LOADING). The new loader is stored in the shared field so onStartCommand and onDestroy can
     * cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);

                if (! loader.isCancelled() && ! loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means a header timestamp in the future, which also counts as
                    // stale. For example, with maxAgeMillis 86,400,000 and a header two days old,
                    // age is 172,800,000, which is over the limit, so the result is STALE and
                    // null.
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                        // Cached copy too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Current playlist loaded smoothly, just return it
                        // to client.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one, so a missing file is reported as
                // NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; savePlaylist reuses the same field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it on the worker
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance in the process; LOAD and EXPAND set it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; it returns UNKNOWN when the preferences are unavailable or the key has never been
     * written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME,
                                                                          Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String prefName = "STATUS";

            if (sharedPref.contains(prefName)) {
                // Enum.valueOf throws IllegalArgumentException for a stored name that matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sharedPref.getString(prefName,
                                                                     PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Common prefix of the action and broadcast names; the extras use EXTRA_PREFIX instead, so
     * this prefix does not match them.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails before any loader is made. Otherwise the
     * playlist is wrapped in a loader that does the writing, and the outcome is reported as SAVED
     * with a saved broadcast, or as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader alone, so a write that is
            // already running is not marked cancelled from there.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
    }

    /**
     * Must run before broadcastError, because that method reads the status field to fill
     * EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after setStatus sees the new
     * value.
     */
    private void writeStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME,
                                                            Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when they are non-null, so receivers must allow for
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand may end in a save.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is running or pending is marked cancelled unless a save is in progress; the
     * expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist whose header is older than one day is treated as
                // stale.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a successful load: even if a playlist was read, it is
                    // reported as CANCELLED_LOADING and is not made current.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);
                    } else {
                        // The broadcast carries the status that loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell the cases apart.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist that an earlier LOAD or EXPAND made current; without one
                // it fails with ERROR_EXPANDING.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename with the flag set still reaches
                // savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = ! ("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            // The four arrays are passed to addTracks in this order: files,
                            // titles, descriptions and track types.
                            String[] rawFiles = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descrs = resources.getStringArray(descrResId);
                            String[] types = resources.getStringArray(typeResId);

                            // Copy previously existing information over
                            expander.picture = sourcePlaylist.picture;
                            expander.ownerClassName = sourcePlaylist.ownerClassName;
                            expander.podcastUrl = sourcePlaylist.podcastUrl;
                            expander.playlistUrl = sourcePlaylist.playlistUrl;
                            expander.description = sourcePlaylist.description;

                            playlist = expander.addTracks(rawFiles, titles, descrs, types).build();
                        }
                    }
                }

                final String originalPlaylistId = playlistId;
                // The expander is null when getResources returned null; that case, like a build
                // that yields no playlist, ends in ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);

                        // The save runs only after the expanded broadcast has gone out, so
                        // receivers see EXPANDED and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current, which may be null if nothing has been
                // loaded; savePlaylist then reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, before the intent is queued
     * for onHandleIntent, so CANCEL takes effect on the job in flight. The flag is set before
     * stopSelf(), and the CANCEL intent itself still reaches onHandleIntent, which does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
