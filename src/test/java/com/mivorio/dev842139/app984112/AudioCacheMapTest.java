/*
 * Unit tests of AudioCacheMap under Robolectric. One shows that setting a status adds a track and
 * notifies the status listener. Another shows how merge settles conflicts between two maps. The
 * last shows that going past the capacity removes the oldest track and deletes its file through
 * the deletion callback.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache map's rules: new tracks, merging two maps, and the size it keeps to. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void statusAddsTheTrackAndTellsTheListener() {
        // A capacity of 10 with no deletion callback, as in the other two-argument uses here.
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<String> heard = new ArrayList<>();
        map.statusListener = (uri, status) -> heard.add(uri + "=" + status);
        // An unknown URI returns the one shared empty item and the NONE state.
        assertSame(CacheItem.empty(), map.getItem("http://x/a.mp3"));
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("http://x/a.mp3"));
        // This is the only call that changes state here, and the listener hears it exactly once as
        // "uri=QUEUED".
        map.setStatus("http://x/a.mp3", CacheItem.CacheState.QUEUED);
        assertTrue(map.contains("http://x/a.mp3"));
        assertEquals("[http://x/a.mp3=QUEUED]", heard.toString());
        // The path stays empty until it is set. createPath places the file under the cache path
        // and keeps the .mp3 extension.
        assertEquals("", map.getPath("http://x/a.mp3"));
        map.setPath("http://x/a.mp3", map.createPath("http://x/a.mp3"));
        assertTrue(map.getPath("http://x/a.mp3").startsWith(map.getCachePath() + "/"));
        assertTrue(map.getName("http://x/a.mp3").endsWith(".mp3"));
    }

    @Test
    public void mergeKeepsTheDownloadedTrackElseTheNewerState() throws InterruptedException {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        AudioCacheMap current = new AudioCacheMap(10, null);
        // The downloaded entry wins the merge even though the other map set ERROR on it later.
        loaded.setCached("http://x/kept.mp3", true);
        current.setStatus("http://x/kept.mp3", CacheItem.CacheState.ERROR);
        loaded.setStatus("http://x/old.mp3", CacheItem.CacheState.QUEUED);
        // The 2 ms pause makes the current map's CANCELLED strictly newer than the loaded map's
        // QUEUED, so the newer state is the one kept.
        Thread.sleep(2);
        current.setStatus("http://x/old.mp3", CacheItem.CacheState.CANCELLED);
        current.setStatus("http://x/new.mp3", CacheItem.CacheState.READY);

        loaded.merge(current);
        assertTrue(loaded.isCached("http://x/kept.mp3"));
        assertEquals(CacheItem.CacheState.CANCELLED, loaded.getStatus("http://x/old.mp3"));
        assertEquals(CacheItem.CacheState.READY, loaded.getStatus("http://x/new.mp3"));
    }

    @Test
    public void beyondItsSizeTheOldestTrackLosesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A capacity of 2. The callback reports each eviction as "uri deleted" or "uri kept",
        // depending on whether the file could be removed.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + (success ? " deleted" : " kept")));
        String path = map.createPath("http://x/1.mp3");
        new File(map.getCachePath()).mkdirs();
        assertTrue(new File(path).createNewFile());
        map.setPath("http://x/1.mp3", path);
        map.setCached("http://x/1.mp3", true);
        // The third entry exceeds the capacity of 2. The oldest, 1.mp3, is dropped, its real file
        // is deleted and the callback reports success.
        map.setStatus("http://x/2.mp3", CacheItem.CacheState.READY);
        map.setStatus("http://x/3.mp3", CacheItem.CacheState.READY);
        assertFalse(map.contains("http://x/1.mp3"));
        assertFalse(new File(path).exists());
        assertEquals("[http://x/1.mp3 deleted]", deleted.toString());
    }
}
