/*
 * Keeps one current audio cache map, named by currentFilename, and drives downloads, deletes,
 * loads and saves around it by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services. Their results come back as local broadcasts to four receivers
 * registered in onCreate. These receivers update item state and a count of active downloads, then
 * re-broadcast AudioCache actions to the app. Maps are passed to the loader and saver by filename
 * through the static container. savingFilename, loadingFilename and pendingFilename keep one save
 * and one load per filename in flight. When the active count reaches zero, the cache is saved if
 * it changed and the foreground notification is dropped.
 */
package com.mivorio.dev842139.app984112;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the cache map of downloaded audio files and relays the events of the downloader, loader,
// saver and updater services as local broadcasts.
public class AudioCacheService extends Service implements AudioCacheListener {
//=============================================================================================
// Constants
//=============================================================================================

    @SuppressWarnings("WeakerAccess")
    static final String TAG = "AudioCacheService";
    /**
     * Prefix of the SharedPreferences keys; the key for a cache is this prefix followed by its
     * filename.
     */
    private static final String NOT_FOUND_ = "notfound_";
    /**
     * First constructor argument for every AudioCacheMap this service creates itself.
     */
    static int defaultCacheSize() { return 1024; }
//=============================================================================================
// Static variables
//=============================================================================================
// Cache maps are kept in a static container so they outlive the service instance.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Lazily creates the concurrent container. A null cache removes the entry, and a null or empty
     * filename is ignored. startSave and saveCurrent call this to register a map under a filename
     * before the saver is started with that filename.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) return;
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null for a null or empty filename, before any map was ever put, or when no entry
     * exists for the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }
//=============================================================================================
// Static functions - PERSISTENT TO STORAGE
//=============================================================================================

    // Remembers caches that were merged or not found so they are not merged again.
    private static boolean isNotFound(Context context, String filename) {
        // Reads the flag from the private preferences file named by TAG. It defaults to false, so
        // a cache never marked counts as found, and an empty filename is always reported as not
        // marked.
        if ((filename == null) || (filename.length() <= 0)) return false;
        boolean result = false;
        SharedPreferences sharedPrefs = context.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        if (sharedPrefs == null) return result;
        result = sharedPrefs.getBoolean(NOT_FOUND_ + filename, false);
        return result;
    }
    private static void markNotFound(Context context, String filename) {
        // Writes true with apply(), so the write goes to disk in the background while later reads
        // in this process already see it. No code in this class ever sets the flag back to false.
        if ((filename == null) || (filename.length() <= 0)) return;
        SharedPreferences sharedPrefs = context.getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        if (sharedPrefs == null) return;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) return;
        editor.putBoolean(NOT_FOUND_ + filename, true);
        editor.apply();
    }

    // Returns the part of a path after the last slash or backslash.
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        // Worked cases: "music/a/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3",
        // "song.mp3" is returned unchanged, and "dir/" gives "". The backslash is searched only
        // when there is no forward slash, so "a\b/c" gives "c".
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

//=============================================================================================
// Instance variables
//=============================================================================================

    private String savingFilename;
    /**
     * Filename of the load in progress. startLoad ignores a second request for the same name. The
     * loader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR responses for the matching name clear
     * it.
     */
    private String loadingFilename;

    // Filename of a cache to load once the current save has finished.
    private String currentFilename = "";
    /**
     * When a save of savingFilename ends (saved, cancelled or failed), the saver receiver starts a
     * load of this name and then clears it. startLoad and the loader's LOADED handling also clear
     * it once that name is loaded.
     */
    private String pendingFilename = "";

    /**
     * Delete listener attached to each map that becomes current through switchCache or a merge
     * load. A successful delete is broadcast as DELETED, and a failure as ERROR with the formatted
     * "unable to delete" message for the path.
     */
    private final AudioCacheMap.DeleteListener cacheCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success) {
                notifyDeleted(uri, path);
            } else {
                notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The currently tracked cache map has the listeners attached, so its events are rebroadcast.
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheCallback);

    /**
     * Status listener attached to the current map. Each change stamps lastChangeTime, which makes
     * hasPendingChanges true until the next successful save. It then broadcasts STATUS_CHANGE
     * carrying the enum name and the uri, and forwards the change to the bound listener, if one is
     * set.
     */
    private final AudioCacheListener.StatusListener statusCallback = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(Constants.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Constants.EXTRA_STATUS, status.name());
            intent.putExtra(Constants.EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);

            // Update the listener
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
        }
    };

    // The cache needs saving when it changed after the last save.
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFilename. Example: a change at 1000 and a
     * save at 1200 leave no pending changes; a further change at 1300 makes hasPendingChanges true
     * again.
     */
    private long lastSaveTime;

    /**
     * Created once by getNotificationBuilder and reused, so progress updates change the same
     * builder that produced the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each receiver is non-null only while it is registered with localBroadcastManager; onCreate
     * creates them and onDestroy unregisters them and sets them to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles the five FileDownloader broadcasts. Events are accepted for the current cache, or
     * for a uri the current map already knows. A DOWNLOADED event for another cache is also
     * forwarded to the updater, so that cache records the file.
     */
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // download() puts currentFilename into this extra, so the value names the cache that
            // was current when the download was queued.
            String cacheKey = intent.getStringExtra(Constants.EXTRA_AUDIO_CACHE_FILENAME);
            // The event belongs either to the current cache or to a cache known by its items.
            boolean isCurrent = (cacheKey != null) && (cacheKey.equals(currentFilename));
            // Marks the item DOWNLOADING and tracks the uri, so its later terminal event
            // decrements activeDownloads. The set drops duplicates, so a uri already tracked by
            // download() is not added twice.
            if ("com.mivorio.dev842139.app984112.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String srcUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                if ((srcUri == null) || (srcUri.length() <= 0)) return;
                // Downloads for another cache that the current map does not contain are not
                // reflected here.
                if (!isCurrent && !cacheMap.contains(srcUri)) return;
                String destPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
                cacheMap.setStatus(srcUri, CacheItem.CacheState.DOWNLOADING);
                trackPending(srcUri);

                // Rebroadcast the status and include the destination.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Constants.BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Constants.EXTRA_FROM_URI, srcUri);
                broadcastIntent.putExtra(Constants.EXTRA_TO_PATH, destPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // Runs two independent parts: the item update for the current or a known uri, and the
            // hand-over to the updater when the download belongs to another cache. A download from
            // another cache whose uri the current map also knows goes through both parts.
            if ("com.mivorio.dev842139.app984112.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String srcUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                if ((srcUri == null) || (srcUri.length() <= 0)) return;
                if (isCurrent || cacheMap.contains(srcUri)) {
                    String destPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
                    // The item is marked cached and DOWNLOADED before any autoplay intent is sent,
                    // so a player started by that intent finds the item already in the cached
                    // state.
                    cacheMap.setCached(srcUri, true);
                    cacheMap.setStatus(srcUri, CacheItem.CacheState.DOWNLOADED);

                    // Start the autoplay intent if one was requested.
                    boolean autoPlay = intent.getBooleanExtra(Constants.EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Decrement the active downloads for the current cache or a tracked download
                    boolean doDecrement = isCurrent || isPending(srcUri);
                    // The uri is removed from the tracked set whether or not it was tracked. An
                    // emptied set is replaced by null, which isPending treats as empty.
                    if (pendingUris != null) {
                        pendingUris.remove(srcUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    notifyDownloaded(srcUri, destPath);
                    if (doDecrement) {
                        // Example: two started downloads make the count 2; the first DOWNLOADED
                        // brings it to 1, and the second to 0, which saves a changed cache and
                        // removes the foreground notification. The clamp to 0 keeps an extra event
                        // from driving the count negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Hand downloads of another cache to the updater so that cache is updated too.
                if (!isCurrent) {
                    // Needs the cache key, the uri and the destination path all non-empty. The
                    // updater intent copies every extra of the downloader's intent, including any
                    // autoplay extras, and then sets the cache filename, the key and the path
                    // explicitly. It is started as a foreground service.
                    String destPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
                    if ((cacheKey != null) && !cacheKey.isEmpty() && (srcUri != null) && !srcUri.isEmpty() && (destPath != null) && !destPath.isEmpty()) {
                        Intent rebroadcast = new Intent("com.mivorio.dev842139.app984112.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            rebroadcast.putExtras(intent.getExtras());
                        }
                        rebroadcast.putExtra(Constants.EXTRA_AUDIO_CACHE_FILENAME, cacheKey);
                        rebroadcast.putExtra(Constants.EXTRA_KEY, srcUri);
                        rebroadcast.putExtra(Constants.EXTRA_PATH, destPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, rebroadcast);
                    }
                }
                // Returns here so no later action check runs for a DOWNLOADED event.
                return;
            }
            if ("com.mivorio.dev842139.app984112.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String srcUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                if ((srcUri == null) || (srcUri.length() <= 0)) return;
                if (!isCurrent && !cacheMap.contains(srcUri)) return;
                // Both sizes default to 0 when the downloader omits them. They are cast to int for
                // the progress bar.
                long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app984112.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app984112.extra.TOTAL_BYTES", 0L);
                String destPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
                String fileName = destPath != null ? fileNameOf(destPath) : "";
                Notification notification = getNotificationBuilder().setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Uses the same notification id as startForeground, so this replaces the text and
                // progress of the foreground notification instead of posting another one.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.mivorio.dev842139.app984112.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String srcUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                if ((srcUri == null) || (srcUri.length() <= 0)) return;
                if (!isCurrent && !cacheMap.contains(srcUri)) return;
                // Only a current or tracked download decrements activeDownloads; a cancel for an
                // untracked uri just updates the item status.
                cacheMap.setStatus(srcUri, CacheItem.CacheState.CANCELLED);

                if (isCurrent || isPending(srcUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(srcUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app984112.FileDownloader.broadcast.ERROR".equals(action)) {
                String srcUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                if ((srcUri == null) || (srcUri.length() <= 0)) return;
                if (!isCurrent && !cacheMap.contains(srcUri)) return;
                // Marks the item ERROR, then reports either the downloader's message with the uri
                // or a generic error without a path. activeDownloads is decremented only for a
                // current or tracked download.
                cacheMap.setStatus(srcUri, CacheItem.CacheState.ERROR);

                // Determine whether there was an error message and notify the app of it
                String errorMessage = intent.getStringExtra(Constants.EXTRA_ERROR_MESSAGE);
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    notifyErrorMessage(srcUri, errorMessage);
                } else {
                    notifyError();
                }

                if (isCurrent || isPending(srcUri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(srcUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles the AudioCacheSaver results. Only a response whose filename matches savingFilename
     * counts. Each of SAVED, CANCELLED and ERROR clears savingFilename, so startSave accepts the
     * same name again, and then starts any pending load.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app984112.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After a cancelled or failed save,
                    // hasPendingChanges stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    notifySaved(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app984112.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    notifyCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app984112.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    notifyError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the AudioCacheLoader results. A load started by mergeAndDelete carries
     * EXTRA_MERGE_AND_DELETE and is folded into the current cache. A normal load makes the loaded
     * map current, but only if its filename is still the current one.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app984112.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge loads are not tracked by loadingFilename, since mergeAndDelete starts
                    // the loader directly without startLoad.
                    boolean dropCache = intent.getBooleanExtra(Constants.EXTRA_MERGE_AND_DELETE, false);
                    if (dropCache) {
                        // Merge the loaded cache into the current one and drop its file.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                            // The merged map is looked up by its own filename in the static
                            // container. If no entry exists, the event is dropped without
                            // notifying the app.
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = cacheCallback;
                                loadedMap.statusListener = statusCallback;

                                // Make sure the old inventory transfers into the loaded cache
                                if ((loadedMap != cacheMap) && (cacheMap != null)) {
                                    // The current map's items are merged into the loaded map, and
                                    // the loaded map then becomes current under currentFilename,
                                    // keeping the current name with the combined contents.
                                    loadedMap.merge(cacheMap);
                                }
                                cacheMap = loadedMap;
                                putCacheMap(currentFilename, cacheMap);
                                // Delete the merged cache file in the background.
                                final File dataFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background task, and
                                // its outcome is not reported.
                                final String path = dataFile.getAbsolutePath();
                                if (dataFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Don't relay notification of the event
                                        }
                                    }).execute(path);
                                }

                                // Mark the merged cache "not found" so it is not merged again.
                                markNotFound(AudioCacheService.this, filename);

                                // The merged map isn't needed anymore.
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    // The merged map is now reachable only under currentFilename;
                                    // its own entry is removed so the container does not keep two
                                    // names for it.
                                    cacheMaps.remove(filename);
                                }

                                // Stamping the change time makes the next saveIfChanged write the
                                // merged result under the current filename.
                                lastChangeTime = System.currentTimeMillis();
                                notifyLoaded(filename);
                            }
                        }
                    } else {
                        // Switch to the loaded cache if it is still the current one.
                        if (filename.equals(currentFilename)) {
                            // With merge on, the map found under this name absorbs whatever the
                            // current map collected while the load ran. When switchCache had
                            // stored the current map itself under that name, the two are the same
                            // object and no merge happens.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                        // loadingFilename is cleared for a matching LOADED even when the cache was
                        // switched away while loading, so a later startLoad of that name is
                        // accepted.
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app984112.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev842139.app984112.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, a missing file is recorded so mergeAndDelete does not ask
                // again. For a normal load, only the matching loadingFilename produces an error
                // broadcast.
                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                boolean dropCache = intent.getBooleanExtra(Constants.EXTRA_MERGE_AND_DELETE, false);
                if (dropCache) {
                    // Make sure to remember that the cache doesn't exist
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app984112.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                // Errors of merge loads are neither broadcast nor recorded, so a later
                // mergeAndDelete of the same name starts the loader again.
                boolean dropCache = intent.getBooleanExtra(Constants.EXTRA_MERGE_AND_DELETE, false);
                if (!dropCache) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were handed over from another cache.
     * SAVED sends any requested autoplay intent and always broadcasts DOWNLOADED. SAVED, CANCELLED
     * and ERROR decrement activeDownloads only for a uri this service still tracks.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app984112.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(Constants.EXTRA_KEY);
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra(Constants.EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(Constants.EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Decrement the active downloads if this service is tracking the download
                    if (isPending(uri)) {
                        // Same bookkeeping as in the downloader receiver: untrack the uri, null an
                        // empty set, and decrement with a clamp at 0, saving and leaving the
                        // foreground when the count reaches zero.
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        notifyDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(uri, path);
                    }
                }
            } else if ("com.mivorio.dev842139.app984112.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // An empty uri returns early; otherwise only a tracked uri is untracked and
                // counted down, and nothing is broadcast to the app.
                String uri = intent.getStringExtra(Constants.EXTRA_KEY);
                if ((uri == null) || (uri.length() <= 0)) return;
                if (isPending(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev842139.app984112.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(Constants.EXTRA_KEY);
                if ((uri == null) || (uri.length() <= 0)) return;
                if (isPending(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Action, broadcast and extra keys for the intents this service accepts in onStartCommand,
     * sends to the helper services and broadcasts to the app.
     */
    static class Constants {
        /**
         * The same id is used to create the channel on API 26 and up and by the notification
         * builder, so download notifications post to that channel.
         */
        static final String CHANNEL_ID = "audio_cache";

        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app984112.extra.FROM_URI";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app984112.extra.TO_PATH";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_FILENAME = "com.mivorio.dev842139.app984112.extra.FILENAME";
        static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app984112.extra.MERGE_AND_DELETE";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_KEY = "com.mivorio.dev842139.app984112.extra.KEY";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app984112.extra.OVERWRITE";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app984112.extra.AUDIO_CACHE_FILENAME";
        static final String EXTRA_PATH = "com.mivorio.dev842139.app984112.extra.PATH";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev842139.app984112.extra.ONLY_IF_CHANGED";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_STATUS = "com.mivorio.dev842139.app984112.extra.STATUS";
        static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app984112.AudioCache.broadcast.DOWNLOADING";

        @SuppressWarnings("WeakerAccess")
        static final String ACTION_START = "com.mivorio.dev842139.app984112.AudioCache.action.START";
        @SuppressWarnings("WeakerAccess")
        static final String ACTION_DOWNLOAD = "com.mivorio.dev842139.app984112.AudioCache.action.DOWNLOAD";
        @SuppressWarnings("WeakerAccess")
        static final String ACTION_DELETE = "com.mivorio.dev842139.app984112.AudioCache.action.DELETE";

        static final String ACTION_SET_ITEM = "com.mivorio.dev842139.app984112.AudioCache.action.SET_ITEM";

        static final String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app984112.AudioCache.action.LOAD_CACHE";
        @SuppressWarnings("WeakerAccess")
        static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app984112.AudioCache.action.SAVE_CACHE";
        @SuppressWarnings("WeakerAccess")
        static final String BROADCAST_LOADED = "com.mivorio.dev842139.app984112.AudioCache.broadcast.LOADED";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app984112.extra.ERROR_MESSAGE";
        @SuppressWarnings("WeakerAccess")
        static final String BROADCAST_ERROR = "com.mivorio.dev842139.app984112.AudioCache.broadcast.ERROR";
        @SuppressWarnings("WeakerAccess")
        static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app984112.AudioCache.broadcast.DOWNLOADED";
        private static final String BROADCAST_DELETED = "com.mivorio.dev842139.app984112.AudioCache.broadcast.DELETED";
        private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app984112.AudioCache.broadcast.SAVED";
        static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev842139.app984112.AudioCache.broadcast.ALREADY_IN_CACHE";
        @SuppressWarnings("WeakerAccess")
        static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev842139.app984112.AudioCache.broadcast.STATUS_CHANGE";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_FILE = "com.mivorio.dev842139.app984112.extra.FILE";
        @SuppressWarnings("WeakerAccess")
        static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app984112.extra.TIMESTAMP";
        static final String EXTRA_AUTOPLAY = "com.mivorio.dev842139.app984112.extra.AUTOPLAY";

        @SuppressWarnings("WeakerAccess")
        static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app984112.AudioCache.broadcast.CANCELLED";
        static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev842139.app984112.extra.AUTOPLAY_INTENT";
    }

    /**
     * Uris whose terminal event should decrement activeDownloads. The set is created on first use
     * by trackPending and is set to null whenever it becomes empty.
     */
    @SuppressWarnings("Convert2Diamond")
    private Set<String> pendingUris;
    /**
     * Incremented only by startForegroundNotification and decremented by terminal download events
     * for current or tracked uris; it never goes below 0.
     */
    private int activeDownloads;
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager localBroadcastManager;

    /**
     * Sent for downloads finished through the downloader or the updater, with the source uri and
     * the local path as extras.
     */
    final void notifyDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constants.BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(Constants.EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when the saver or loader reports a cancel for the filename it is working on.
     */
    final void notifyCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constants.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * The first parameter is placed under EXTRA_FILE; callers in this class pass the item's uri
     * there, not a file path.
     */
    final void notifyErrorMessage(String path, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constants.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(Constants.EXTRA_FILE, path);

        // publish error
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a cached file was deleted, either through the map's delete listener or through
     * delete().
     */
    final void notifyDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constants.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(Constants.EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only for a SAVED response that matches savingFilename.
     */
    private void notifySaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constants.BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for saver and loader failures and for downloads that failed without a message.
     */
    final void notifyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constants.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error is sent without a path.
        broadcastIntent.putExtra(Constants.EXTRA_FILE, "");

        // publish error
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a normal load becomes current, and after a merge load is folded in; in the merge
     * case the filename is the merged cache's, not the current one.
     */
    final void notifyLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constants.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built lazily with the application context. It is ongoing, alerts only once and shows no
     * time, so repeated progress updates refresh quietly. Callers change only the content text and
     * progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), Constants.CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Registers the current map under currentFilename before starting the save, so the saver finds
     * the map stored under that name.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cacheMap);
        saveFilename(currentFilename);
    }

    /**
     * Always saves the current map, whatever filename is given; for example, SAVE_CACHE with
     * another name writes the current items under that name.
     */
    private void saveFilename(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Starts a save only when a status change or merge happened after the last successful save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Binding returns a LocalBinder around this instance, so bound clients call the public methods
     * directly on the running service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * localBroadcastManager is obtained first because every receiver and callback sends through
     * it. The channel is created before any download can post a notification. The receivers are
     * registered last, once the state they update is ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and up. A low-importance, secret, silent
        // channel keeps the progress notification unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel, not the ID.
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(Constants.CHANNEL_ID, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The field initializer already created a map. It is replaced only if it is null or the
        // shared EMPTY map, and the status callback is attached to whichever map remains.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheCallback);
        }
        cacheMap.statusListener = statusCallback;

        // Register for updates from the file downloader.
        if (downloaderReceiver == null) {
            // All five downloader actions go to one receiver, which tells them apart by action
            // string.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app984112.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app984112.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app984112.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app984112.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app984112.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register for notifications from the cache saver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app984112.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app984112.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app984112.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh saver registration starts with no save in flight.
                savingFilename = "";
            }
        }

        // Register for notifications from the cache loader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app984112.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app984112.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app984112.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app984112.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // A fresh loader registration starts with no load in flight.
                loadingFilename = "";
            }
        }

        // Register for notifications from the cache updater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app984112.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app984112.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app984112.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late result touches the state being torn down.
     */
    @Override
    public void onDestroy() {
        // Remove the receivers.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // May start the saver with the current map. The map remains registered in the static
        // container under currentFilename after this instance drops it.
        saveIfChanged();
        // Detaching the listeners keeps a map that outlives the service in the container from
        // calling back into this destroyed instance. With cacheMap null, the public accessors
        // return their empty defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called once for each download that download() actually starts. The shared notification id
     * means repeated calls update one notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        // Counts the active download and keeps the service in the foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Compares the last status change or merge time with the last successful save time; both start
     * at 0, so a fresh instance has no pending changes.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }
    @SuppressWarnings("WeakerAccess")
    final void startLoad(String filename) {
        // Null, empty or already-loading names are ignored, so repeated LOAD_CACHE requests for
        // one name start the loader only once.
        if ((filename == null) || (filename.length() == 0) || filename.equals(loadingFilename))
            return;
        Intent localIntent = new Intent(this, AudioCacheLoader.class);
        localIntent.putExtra(Constants.EXTRA_FILENAME, filename);
        // loadingFilename is set before the loader starts, so its response can be matched by name.
        loadingFilename = filename;
        startService(localIntent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Ignores empty names, a null map and a repeat request while the same name is still being
     * saved. The map is registered under the filename before the saver starts, and savingFilename
     * lets the saver receiver match the response.
     */
    private void startSave(String filename, AudioCacheMap saveCacheMap) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (saveCacheMap == null) return;
        if (filename.equals(savingFilename)) return;
        Intent localIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, saveCacheMap);
        localIntent.putExtra(Constants.EXTRA_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, localIntent);
    }

    /**
     * Chooses the map for a new filename. Example: the current map holds items and no stored map
     * exists for "b". With merge on, the current map is stored under "b" and a load starts, and
     * LOADED later merges into it. With merge off, a new empty map is created instead. A stored
     * map is adopted directly, after absorbing the current items when merge is on.
     */
    private void switchCache(String newFilename, boolean merge) {
        AudioCacheMap storedCacheMap = getCacheMap(newFilename);
        if (storedCacheMap == null) {
            // With merge on, the current map stands in while loading and is merged in on LOADED.
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(defaultCacheSize(), cacheCallback);
                cacheMap.statusListener = statusCallback;
            }
            // The chosen map is registered under the new name before the load starts, so the
            // loader response handling can find it by that name.
            putCacheMap(newFilename, cacheMap);
            startLoad(newFilename);
        } else {
            // A stored map may have been created by another service; the callbacks are attached so
            // its deletes and status changes are broadcast here.
            storedCacheMap.deleteListener = cacheCallback;
            storedCacheMap.statusListener = statusCallback;

            // Make sure the old inventory transfers into the loaded cache
            if ((merge) && (cacheMap != null) && (storedCacheMap != cacheMap)) {
                storedCacheMap.merge(cacheMap);
            }
            cacheMap = storedCacheMap;
        }
        // The name changes only after the map is chosen, so download events during the switch
        // compare against a consistent currentFilename.
        currentFilename = newFilename;
    }

    private void trackPending(String uri) {
        // The set of tracked downloads is created on first use.
        if (pendingUris == null) {
            // ArraySet is used for a small set of uris; adding a uri already present leaves the
            // set unchanged.
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(uri);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START, SAVE_CACHE, LOAD_CACHE and SET_ITEM return immediately,
        // and DOWNLOAD and DELETE fall through to the common return. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service just to redeliver work.
        String action = intent.getAction();
        if (action.equals(Constants.ACTION_START)) {
            // Starting only brings the service up; commands arrive as further intents.
            return START_NOT_STICKY;
        } else if (action.equals(Constants.ACTION_SAVE_CACHE)) {
            // An empty filename falls back to currentFilename; if both are empty, saveFilename
            // reaches startSave, which ignores the empty name.
            String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, a save starts only when hasPendingChanges is true;
            // otherwise every request saves.
            boolean onlyIfChanges = intent.getBooleanExtra(Constants.EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanges || hasPendingChanges()) saveFilename(filename);
            return START_NOT_STICKY;
        } else if (action.equals(Constants.ACTION_LOAD_CACHE)) {
            // Same fallback to currentFilename as for saving; startLoad ignores a name already
            // being loaded.
            String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoad(filename);
            return START_NOT_STICKY;
        } else if (action.equals(Constants.ACTION_SET_ITEM)) {
            // SET_ITEM is accepted without any action.
            return START_NOT_STICKY;
        } else if (action.equals(AudioCacheService.Constants.ACTION_DOWNLOAD)) {
            // The boolean result of download is not used here; outcomes reach the app only through
            // the broadcasts.
            String uri = intent.getStringExtra(AudioCacheService.Constants.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.Constants.EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(AudioCacheService.Constants.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals(AudioCacheService.Constants.ACTION_DELETE)) {
            // Outcomes of the delete reach the app through the DELETED or ERROR broadcasts.
            String uri = intent.getStringExtra(AudioCacheService.Constants.EXTRA_FROM_URI);
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

//=============================================================================================
// Public method variables
//=============================================================================================

    private AudioCacheListener.StatusListener listener;

    /**
     * The update is passed to the current map and is ignored once onDestroy has cleared it.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Same delegation as setProgress, updating progress and status together.
     */
    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    /**
     * Same delegation; a map with statusCallback attached turns the change into a STATUS_CHANGE
     * broadcast and a new change time.
     */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Same delegation for the cached flag.
     */
    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, cached);
        }
    }

    /**
     * Returns true when the uri is already tracked, already cached with an existing file (reported
     * as ALREADY_IN_CACHE), or newly queued. Returns false when there is no map, the uri is empty,
     * or CachePreferences.verifyCachedFiles() returns false.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // A download that is already tracked is not queued again.
        if (isPending(uri)) {
            return true;
        }

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // Without overwrite, an existing cached file is reported instead of downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                // The stored path is used as recorded; if that file no longer exists, the item is
                // downloaded again even without overwrite.
                String destPath = cacheMap.getPath(uri);
                File cacheFile = new File(destPath);
                if (cacheFile.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(uri, destPath);
                    return true;
                }
            }
            // When this check returns false, nothing is queued and the call returns false.
            if (CachePreferences.verifyCachedFiles()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                // Ask the file downloader to save a copy of the media on the device
                new File(cacheMap.getCachePath()).mkdirs();

                // The path is created and stored on the item first, and the downloader receives
                // the value read back from the map.
                String destPath = cacheMap.createPath(uri);
                cacheMap.setPath(uri, destPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(Constants.EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(Constants.EXTRA_TO_PATH, cacheMap.getPath(uri));
                downloadIntent.putExtra("com.mivorio.dev842139.app984112.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(Constants.EXTRA_AUTOPLAY, autoPlay);
                // The current cache filename and a timestamp go with the request; if the cache is
                // switched before completion, the DOWNLOADED event is routed to the updater for
                // that cache.
                downloadIntent.putExtra(Constants.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloadIntent.putExtra(Constants.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(Constants.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                downloadIntent.putExtra(Constants.EXTRA_OVERWRITE, overwrite);
                // HTML responses are listed as unacceptable, together with the audio accept
                // header, so the downloader is told that a web page is not a valid result.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev842139.app984112.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Only a download that really starts counts and keeps the service in the
                // foreground.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count and foreground state are raised before the downloader starts, and the
                // uri is tracked right after. A terminal event therefore always finds a count to
                // decrement.
                startForegroundNotification(notification);
                startService(downloadIntent);
                trackPending(uri);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns an empty string when no map is current.
     */
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }
    /**
     * Does nothing for an empty name, a name already merged or recorded as missing, or the current
     * cache. Otherwise it starts the loader with the merge flag; the LOADED handling merges the
     * map, deletes the file and records the name.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) return;
        if (isNotFound(this, filename)) return;
        if (!filename.equals(currentFilename)) {
            // Load the cache so it is merged into the current one and then deleted.
            Intent localIntent = new Intent(this, AudioCacheLoader.class);
            localIntent.putExtra(Constants.EXTRA_FILENAME, filename);
            localIntent.putExtra(Constants.EXTRA_MERGE_AND_DELETE, true);
            startService(localIntent);
        }
    }

    /**
     * If a cache is already named, it is saved and a fresh map is used unless one is stored under
     * the new name. If no cache was named yet, the items collected so far are carried into the new
     * one. When cacheMap is null, a fresh map is chosen.
     */
    public final void openCache(String filename) {
        if (filename.length() <= 0) return;
        // Nothing to do to start an existing cache
        if (cacheMap != null) {
            // Opening the current cache again changes nothing.
            if (filename.equals(currentFilename)) return;

            if ((currentFilename != null) && (currentFilename.length() > 0)) {
                // Save the current cache before switching
                saveCurrent();
                // Merge is off, so the items of the cache just saved are not copied into the new
                // one.
                switchCache(filename, false);
            } else {
                // No cache was assigned yet, so keep its items
                switchCache(filename, true);
                // Merge is on, so items gathered before any cache was named end up in the opened
                // cache.
                return;
            }
        } else {
            switchCache(filename, false);
        }
    }

    /**
     * Sent by download when a cached file already exists, with the uri and that file's path.
     */
    private void notifyAlreadyInCache(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Constants.BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Constants.EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(Constants.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * These accessors delegate to the current map and return empty defaults (an empty item, false
     * or "") when no map is current, as after onDestroy.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }
    public final boolean contains(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        } else {
            return false;
        }
    }

    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        } else {
            return "";
        }
    }

    public final String getName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getName(uri);
        } else {
            return "";
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }
    final boolean isPending(String uri) {
        //noinspection SimplifiableIfStatement
        if ((pendingUris == null) || (uri == null)) return false;
        // A null set means nothing is tracked, so any uri, including null, gives false.
        return pendingUris.contains(uri);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; others are left alone. The counters
     * are not changed here; that happens when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        // If the download is queued or active, issue a cancel
        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0)) return;

        CacheItem.CacheState testStatus = cacheMap.getStatus(uri);
        if ((testStatus == CacheItem.CacheState.QUEUED) || (testStatus == CacheItem.CacheState.DOWNLOADING)) {
            // The cancel carries the current cache filename and a timestamp, like the original
            // download request.
            Intent cancelIntent = new Intent("com.mivorio.dev842139.app984112.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(Constants.EXTRA_FROM_URI, uri);
            cancelIntent.putExtra(Constants.EXTRA_TIMESTAMP, System.currentTimeMillis());
            cancelIntent.putExtra(Constants.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false when there is no map or uri, when CachePreferences.verifyCachedFiles() returns
     * false, or when the item is not cached. Otherwise it returns true at once, while an existing
     * file is deleted on a background task and its result is broadcast from the callback.
     */
    public final boolean delete(final String uri) {
        // Nothing to do if there is no uri, caching is off or there is no cached file
        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0)) return false;
        if (!CachePreferences.verifyCachedFiles()) return false;
        if (!cacheMap.isCached(uri)) return false;

        final String path = cacheMap.getPath(uri);
        if ((path != null) && (path.length() > 0)) {

            // Delete an existing file in the background, otherwise just reset the item.
            File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // On success the item is marked not cached and READY before DELETED is
                        // broadcast; on failure the item is left as it was.
                        if (success) {
                            cacheMap.setCached(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            notifyDeleted(uri, path);
                        } else {
                            notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // A cached item whose file is already gone is reset at once, without any
                // broadcast.
                cacheMap.setCached(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            }
        }
        // True is also returned when the stored path is empty; in that case nothing is changed.
        return true;
    }
}
