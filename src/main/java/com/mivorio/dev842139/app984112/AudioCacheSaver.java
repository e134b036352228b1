/*
 * Saves a cache map that AudioCacheService holds in memory to the private file of the same name,
 * on a worker thread, one intent at a time. The service enters the foreground when created and
 * leaves it when destroyed, and each intent that is not null gets one broadcast carrying the file
 * name, SAVED or ERROR.
 */
package com.mivorio.dev842139.app984112;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map stored under a file name (AudioCacheService.getCacheMap) to that file, in
 * the foreground as it is started, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev842139.app984112.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per instance, before the first intent, so this one foreground start
        // covers every intent the instance handles.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this, R.string.status_saving_cache));
    }

    /** The notification of a cache service that works in the foreground, on the cache channel. */
    static android.app.Notification foregroundNotification(android.app.Service service, int text) {
        // Notification channels exist only from Android O, where a notification has to name one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ((android.app.NotificationManager) service.getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new android.app.NotificationChannel(AudioCacheService.Constants.CHANNEL_ID,
                            service.getString(R.string.audio_manager_notification_channel),
                            android.app.NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, AudioCacheService.Constants.CHANNEL_ID)
                .setContentTitle(service.getString(text))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.Constants.EXTRA_FILENAME);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.Constants.EXTRA_FILENAME, fileName);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try {
            // A missing map takes the same ERROR path as a failed write, so every outcome ends in
            // the single broadcast below.
            if (map == null) {
                throw new IOException("no cache map named " + fileName);
            }
            map.write(this, fileName);
            reply.setAction(BROADCAST + "SAVED");
        } catch (IOException | RuntimeException e) {
            reply.setAction(BROADCAST + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
