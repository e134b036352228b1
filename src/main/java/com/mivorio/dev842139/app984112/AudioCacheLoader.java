/*
 * Loads a saved cache map on a worker thread, one intent at a time, and hands it to
 * AudioCacheService under the same file name. Each intent that is not null gets one local
 * broadcast, whose action tells how the load went and which carries the file name.
 */
package com.mivorio.dev842139.app984112;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map, stores it with AudioCacheService.putCacheMap and answers LOADED, or
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev842139.app984112.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        // The caller's merge flag, false when absent, is echoed back unchanged; this service does
        // not act on it.
        reply.putExtra(AudioCacheService.Constants.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.Constants.EXTRA_MERGE_AND_DELETE, false));
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            reply.setAction(BROADCAST + "LOADED");
        } catch (FileNotFoundException e) {
            reply.setAction(BROADCAST + "FILE_NOT_FOUND");
        } catch (IOException | RuntimeException e) {
            reply.setAction(BROADCAST + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
