/*
 * Records a finished download in a cache file other than the one in memory: it reads the map from
 * disk, or starts an empty one with the default size when the file is missing, marks the key
 * downloaded at the path, and writes the map back. A worker thread handles one intent at a time,
 * and any action other than SET_DOWNLOADED is ignored.
 */
package com.mivorio.dev842139.app984112;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a track downloaded in a cache other than the current one (SET_DOWNLOADED): loads that
 * cache, records the file, writes it back, and answers SAVED with the key and path (echoing
 * AUTOPLAY and AUTOPLAY_INTENT) or ERROR. It works in the foreground, as it is started.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.mivorio.dev842139.app984112.";
    static final String ACTION_SET_DOWNLOADED = P + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = P + "AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this, R.string.status_updating_cache));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.Constants.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.Constants.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.Constants.EXTRA_PATH);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is echoed on both answers; the path and the autoplay extras go out only with
        // SAVED.
        reply.putExtra(AudioCacheService.Constants.EXTRA_KEY, key);
        try {
            AudioCacheMap map;
            try {
                // Only a missing file starts afresh; a corrupt file raises IOException and ends in
                // ERROR, leaving the file untouched.
                map = AudioCacheMap.read(this, fileName);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Each of these calls stamps the item's change time and runs eviction; this map has no
            // delete listener, so a file removed by eviction here is deleted without notice.
            map.setCached(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, fileName);
            reply.setAction(BROADCAST + "SAVED");
            reply.putExtra(AudioCacheService.Constants.EXTRA_PATH, path);
            reply.putExtra(AudioCacheService.Constants.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.Constants.EXTRA_AUTOPLAY, false));
            // The cast sends the generic getParcelableExtra result to putExtra's Parcelable
            // overload; a missing extra is passed on as null.
            reply.putExtra(AudioCacheService.Constants.EXTRA_AUTOPLAY_INTENT,
                    (android.os.Parcelable) intent.getParcelableExtra(AudioCacheService.Constants.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | RuntimeException e) {
            reply.setAction(BROADCAST + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
