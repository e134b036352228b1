/*
 * Holds each track's state, progress, download flag and file name by URI, in a LinkedHashMap kept
 * in access order, so every get or put through the map moves a track to the young end. Every
 * setter goes through item, which adds the track when new and stamps its change time, then through
 * evict, which trims the map to its size and deletes the files of dropped downloaded tracks
 * outside the lock. merge folds in another map, and read and write turn the map into a JSON array
 * of objects and back, keeping the order.
 */
package com.mivorio.dev842139.app984112;

import android.content.Context;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's map of track URI to CacheItem, kept in least-recently-used order. Beyond its size
 * the oldest downloaded tracks lose their files. Thread-safe; it saves to and loads from a JSON
 * file in the app's files folder.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /** A shared placeholder, never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both are read without the lock; evict and setStatus copy one to a local before checking it,
     * so a change to null between the check and the call does no harm.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheListener.StatusListener statusListener;

    private final int size;
    /**
     * The true argument orders entries by access: get, and put on an existing key, move the entry
     * to the end, so iteration starts at the least recently used track. containsKey does not count
     * as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** Never null: CacheItem.empty() for an unknown URI. */
    public synchronized CacheItem getItem(String uri) {
        // This get counts as a use, so isCached, getStatus and getName also refresh a track's
        // place in the order.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /** Sets the state, adding the track when it is new, and tells the status listener. */
    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            item(uri).state = status;
        }
        evict();
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setCached(String uri, boolean cached) {
        synchronized (this) {
            item(uri).downloaded = cached;
        }
        evict();
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            item(uri).progress = progress;
        }
        evict();
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The cache folder: the app's external files folder, else its files folder, plus audio_cache. */
    public String getCachePath() {
        Context context = MivorioApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /** A new file path in the cache folder for the track: a hash of its URI, with its extension. */
    public String createPath(String uri) {
        String name = AudioItem.fileNameOf(uri);
        // The extension starts at the last dot only when that dot is not the first character:
        // "track.mp3" gives ".mp3", while "track" and ".hidden" give "".
        String extension = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, hash) reads the 16 bytes as a positive number, and %032x writes it as
            // 32 hex digits, padded with leading zeros, so every name has the same length.
            return getCachePath() + "/" + String.format("%032x", new BigInteger(1, hash)) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setPath(String uri, String path) {
        synchronized (this) {
            item(uri).fileName = AudioCacheService.fileNameOf(path);
        }
        evict();
    }

    /** The track's file in the cache folder, or "" when it has none. */
    public String getPath(String uri) {
        String name = getName(uri);
        return name.isEmpty() ? "" : getCachePath() + "/" + name;
    }

    public synchronized String getName(String uri) {
        return getItem(uri).fileName;
    }

    /** Takes in the other map's tracks; on a conflict the downloaded one wins, else the newer. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> theirs;
        // The other map's items are copied under its lock, which is released before this map's
        // lock is taken, so the two monitors are never held together and two maps merging into
        // each other cannot block.
        synchronized (other) {
            theirs = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.uri);
                // Theirs replaces mine only when mine is absent, or mine is not downloaded and
                // theirs is downloaded or changed later; a downloaded local track is always kept,
                // even against a newer downloaded one. The CacheItem objects go in as they are, so
                // both maps then hold the same objects.
                if (mine == null || (!mine.downloaded && (item.downloaded || item.changed > mine.changed))) {
                    items.put(item.uri, item);
                }
            }
        }
        evict();
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        // Since every setter passes through here, changed holds the time of the track's last
        // write, which merge compares.
        item.changed = System.currentTimeMillis();
        return item;
    }

    /** Drops the least recently used tracks beyond the size, deleting their files. */
    private void evict() {
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Walks from the least recently used end until the rest fit: with size 2 and four
            // tracks, the first two are picked and two remain. The track a setter just touched is
            // last, so it is dropped only when size is 0.
            while (items.size() - dropped.size() > size && it.hasNext()) {
                CacheItem oldest = it.next().getValue();
                dropped.add(oldest);
            }
            for (CacheItem item : dropped) {
                items.remove(item.uri);
            }
        }
        for (CacheItem item : dropped) {
            // File deletion and the listener call happen outside the lock; a dropped track that
            // was never downloaded or has no file name is only forgotten.
            if (item.downloaded && !item.fileName.isEmpty()) {
                String path = getCachePath() + "/" + item.fileName;
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.uri, path, deleted);
                }
            }
        }
    }

    /** Reads a map saved by write; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The loaded map has the default size and no delete listener, and reading evicts nothing,
        // so a file with more tracks than the size keeps them all until the next setter runs.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        JsonReader reader = new JsonReader(new InputStreamReader(
                new AtomicFile(context.getFileStreamPath(fileName)).openRead(), StandardCharsets.UTF_8));
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                CacheItem item = null;
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // Each object must name its uri before any other key, since the other keys go
                    // into the item that uri created; unknown keys are skipped, and a uri seen in
                    // two objects keeps the later one.
                    if ("uri".equals(key)) {
                        item = new CacheItem(reader.nextString());
                    } else if (item == null) {
                        throw new IOException("an item without its uri in " + fileName);
                    } else if ("downloaded".equals(key)) {
                        item.downloaded = reader.nextBoolean();
                    } else if ("fileName".equals(key)) {
                        item.fileName = reader.nextString();
                    } else if ("state".equals(key)) {
                        item.state = CacheItem.CacheState.valueOf(reader.nextString());
                    } else if ("progress".equals(key)) {
                        item.progress = reader.nextInt();
                    } else if ("changed".equals(key)) {
                        item.changed = reader.nextLong();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                if (item != null) {
                    map.items.put(item.uri, item);
                }
            }
            reader.endArray();
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
        return map;
    }

    /** Writes the map atomically under fileName. */
    void write(Context context, String fileName) throws IOException {
        List<CacheItem> list;
        synchronized (this) {
            // The copy is written in its current order, least recently used first, which read
            // restores.
            list = new ArrayList<>(items.values());
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            writer.beginArray();
            for (CacheItem item : list) {
                writer.beginObject();
                writer.name("uri").value(item.uri);
                writer.name("downloaded").value(item.downloaded);
                writer.name("fileName").value(item.fileName);
                writer.name("state").value(item.state.name());
                writer.name("progress").value(item.progress);
                writer.name("changed").value(item.changed);
                writer.endObject();
            }
            writer.endArray();
            // The writer buffers characters; flushing before finishWrite puts all of them into the
            // stream that finishWrite then closes.
            writer.flush();
            file.finishWrite(out);
        } catch (IOException | RuntimeException e) {
            // failWrite discards the partial file, so the previous one, if any, stays in place.
            file.failWrite(out);
            throw e;
        }
    }
}
