/*
 * onHandleIntent runs on the IntentService worker thread and reads the track, its asset folder and
 * a RingtoneManager type from the intent. It then calls store, which gets the bytes through open
 * (an asset or a download), writes them into the public folder for that type and returns a
 * MediaStore row. That row's URI becomes the system default for the type. Both the success path
 * and the failure path post a toast to the main looper and send exactly one local broadcast whose
 * only content is its action.
 */
package com.mivorio.dev842139.app984112;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound: copies it to the
 * shared Ringtones, Notifications or Alarms folder, adds it to the MediaStore with the matching
 * flag, and sets it with RingtoneManager. Tells the user with a toast and broadcasts RINGTONE_SET,
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action is the class's full name plus a dot and a suffix, so EXTRA_AUDIO_ITEM
     * is "com.mivorio.dev842139.app984112.SetRingtoneService.AUDIO_ITEM".
     */
    private static final String PREFIX = "com.mivorio.dev842139.app984112.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /**
     * Only remote tracks use this, through Downloader.openStream; assets are opened without a
     * timeout.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to act on, so it gets neither a toast nor a broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE. Any value other than TYPE_ALARM or
        // TYPE_NOTIFICATION gets the ringtone label here and the Ringtones folder in store.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A missing track is raised as an IOException so that it takes the same catch path,
            // with the same toast and ERROR broadcast.
            if (item == null) {
                throw new IOException("no track");
            }
            Uri sound = store(item, folder, type);
            // This runs only after store has returned a row. A SecurityException from it is a
            // RuntimeException, so it too ends in the catch below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.setAction(BROADCAST_RINGTONE_SET);
            toast(getString(R.string.ringtone_set, typeName));
        } catch (IOException | RuntimeException e) {
            result.setAction(BROADCAST_ERROR);
            toast(getString(R.string.ringtone_not_set, typeName));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void toast(final String text) {
        // The worker thread that calls this has no looper of its own, so the toast is posted to
        // the main looper. The text is final so the Runnable can capture it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Copies the track where the system keeps sounds of that type; returns its MediaStore row. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // The extension is whatever follows the last dot, lower-cased, so "Song.MP3" gives "mp3".
        // A name with no dot gives "", which finds no MIME type, so the row falls back to
        // audio/mpeg.
        String name = AudioItem.fileNameOf(item.uri);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // For the three named types exactly one of these flags is true, and it matches the folder
        // chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        // The input is opened before the version branch so that both branches share the finally
        // that closes it. If opening throws, no row is inserted.
        InputStream in = open(item, folder);
        try {
            // From Android Q on, the row is inserted first with a RELATIVE_PATH such as
            // "Ringtones/", and the bytes are then written through the stream the resolver opens
            // for that row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                Uri row = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (row == null) {
                    throw new IOException("the media store refused " + name);
                }
                OutputStream out = resolver.openOutputStream(row);
                if (out == null) {
                    throw new IOException("cannot write " + row);
                }
                copy(in, out);
                return row;
            }
            // Before Q, the file is written straight into the public folder and only then
            // registered by its absolute path in the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            File file = new File(dir, name);
            // A file of the same name already in the folder is overwritten.
            copy(in, new FileOutputStream(file));
            // Any row already held for this path is removed first, so setting the same track again
            // leaves a single row.
            resolver.delete(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri row = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (row == null) {
                throw new IOException("the media store refused " + name);
            }
            return row;
        } finally {
            // This runs on every path, including each throw above. The output stream is closed by
            // copy instead.
            in.close();
        }
    }

    /** An asset from assets/<folder>/, or a remote file fetched by URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset is read from assets/<folder>/; anything else is fetched from its URI with the
        // 15-second timeout.
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        return Downloader.openStream(item.uri, TIMEOUT_MS);
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. The output is closed even when a read or write
     * throws, and the input is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
