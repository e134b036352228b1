/*
 * Queued intents are handled one at a time on the IntentService's worker thread. Each URL is
 * written into path + ".part", and that file is renamed onto the target path only after the whole
 * body has arrived, so the target never holds a partial download. A cancel travels two ways:
 * onStartCommand adds the URI to the shared cancelled set at once, where the running copy loop
 * sees it between reads, and the same CANCEL intent, queued behind the work, later removes the URI
 * again. Every outcome is broadcast from one reply intent that carries the URI, path and cache
 * file name.
 */
package com.mivorio.dev842139.app984112;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one URL at a time into the cache folder: into a temporary file, renamed to the given
 * path once complete. It refuses the MIME types it is told to, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR as local broadcasts, handing AUTOPLAY and AUTOPLAY_INTENT back
 * with DOWNLOADED.
 */
public class FileDownloader extends IntentService {
    private static final String P = "com.mivorio.dev842139.app984112.";
    static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = P + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = P + "extra.TOTAL_BYTES";
    private static final int TIMEOUT_MS = 15000;
    /**
     * This is 256 KiB, so a PROGRESS broadcast goes out at most about once per 262144 bytes
     * written.
     */
    private static final long PROGRESS_STEP = 256 * 1024;

    /** URIs whose queued or running download is to stop. */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel reaches the running download here; the queued CANCEL intent later clears it. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the calling thread rather than the worker thread, which may be busy
            // with the running download; the set is synchronized because both threads use it.
            cancelled.add(intent.getStringExtra(AudioCacheService.Constants.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.Constants.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By the time this intent is handled, every download queued before the cancel has run,
            // so the URI is cleared and a later request for it downloads again.
            cancelled.remove(uri);
            return;
        }
        String path = intent.getStringExtra(AudioCacheService.Constants.EXTRA_TO_PATH);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.Constants.EXTRA_FROM_URI, uri);
        reply.putExtra(AudioCacheService.Constants.EXTRA_TO_PATH, path);
        reply.putExtra(AudioCacheService.Constants.EXTRA_AUDIO_CACHE_FILENAME,
                intent.getStringExtra(AudioCacheService.Constants.EXTRA_AUDIO_CACHE_FILENAME));
        // A download that was queued before the cancel but had not started is turned away here
        // without touching the network.
        if (cancelled.contains(uri)) {
            send(reply, "CANCELLED");
            return;
        }
        // A copy is sent because LocalBroadcastManager delivers later on the main thread, and
        // reply gets more extras and a new action afterwards.
        send(new Intent(reply), "DOWNLOADING");
        File target = new File(path);
        File part = new File(path + ".part");
        try {
            // An existing target is kept unless EXTRA_OVERWRITE is set, and in that case
            // DOWNLOADED is sent without any fetch.
            if (intent.getBooleanExtra(AudioCacheService.Constants.EXTRA_OVERWRITE, false) || !target.exists()) {
                if (!fetch(intent, uri, part, reply)) {
                    part.delete();
                    send(reply, "CANCELLED");
                    return;
                }
                // renameTo reports failure by returning false, so the failure is raised as an
                // IOException to take the ERROR path, which also deletes the part file.
                if (!part.renameTo(target)) {
                    throw new IOException("cannot move the download to " + path);
                }
            }
            // The autoplay extras are copied from the request onto DOWNLOADED only, so the
            // receiver can start the playback it asked for.
            reply.putExtra(AudioCacheService.Constants.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.Constants.EXTRA_AUTOPLAY, false));
            reply.putExtra(AudioCacheService.Constants.EXTRA_AUTOPLAY_INTENT,
                    (android.os.Parcelable) intent.getParcelableExtra(AudioCacheService.Constants.EXTRA_AUTOPLAY_INTENT));
            send(reply, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            reply.putExtra(AudioCacheService.Constants.EXTRA_ERROR_MESSAGE, e.getMessage());
            send(reply, "ERROR");
        }
    }

    /** Downloads into the file; false when cancelled on the way. */
    private boolean fetch(Intent intent, String uri, File part, Intent reply) throws IOException {
        // The Accept header is left out when the request has no EXTRA_ACCEPT_HEADER, because
        // connect skips a null value.
        HttpURLConnection connection = Downloader.connect(uri, TIMEOUT_MS, "Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
        try {
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // Parameters after ';' are dropped and the type is lower-cased, so "Text/HTML;
                // charset=UTF-8" becomes "text/html". The refused list must therefore be in lower
                // case.
                String mime = type.split(";")[0].trim().toLowerCase();
                if (refused.contains(mime)) {
                    throw new IOException("refused " + mime + " from " + uri);
                }
            }
            // This is -1 when the server sends no length, and that -1 is passed on as
            // EXTRA_TOTAL_BYTES.
            long total = connection.getContentLength();
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check comes after each read and before the write, so a cancel stops the
                    // download within one buffer. The return passes through both finally blocks,
                    // and the caller deletes the part file.
                    if (cancelled.contains(uri)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: after 16 full reads of 16384 bytes, done reaches 262144, PROGRESS
                    // is sent and reported becomes 262144; the next broadcast comes at 524288.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        Intent progress = new Intent(reply);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress, "PROGRESS");
                    }
                }
                return true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void send(Intent intent, String what) {
        // The action is BROADCAST plus the outcome name, such as the DOWNLOADED one, and receivers
        // filter on it; local broadcasts stay within this process.
        intent.setAction(BROADCAST + what);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
