/*
 * Runs SetRingtoneService on an asset track and checks both outcomes. On success the asset is
 * copied into a new media-store row marked as a ringtone, and that row becomes the default sound.
 * On failure the service broadcasts ERROR, adds no row and shows a toast. A content provider
 * registered under the "media" authority stands in for the media store: it keeps inserted values
 * in a static list and stores written bytes in a temp folder. TestHost.listen collects the
 * service's local broadcasts, and set() drives one request and returns the last broadcast.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService as the audio screens start it, with the track of a playlist row. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and its broadcast actions.
     */
    private static final String P = "com.mivorio.dev842139.app984112.SetRingtoneService.";

    /** The device's media store: rows with their values, each backed by a file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can read what the service stored. setUp clears it, because the list
         * otherwise lasts across tests.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI ends with the row's 1-based position, so the first insert gives
            // .../1. openFile and getType parse that segment back.
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Opens dir/<last segment> in the mode the caller asked for, so bytes written
                // through the content resolver land in a plain file the test can read back.
                return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                        ParcelFileDescriptor.parseMode(mode));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type stored in that row, found by the same 1-based number.
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private List<Intent> received;

    @Before
    public void setUp() throws IOException {
        // A fresh list and folder for each test, so row numbers start again at 1.
        MediaStoreProvider.rows.clear();
        MediaStoreProvider.dir = Files.createTempDirectory("media").toFile();
        // Registers under the "media" authority that MediaStore URIs use, so the service's
        // resolver calls reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Listening starts before any service runs, so none of its broadcasts are missed.
        received = TestHost.listen(P, "RINGTONE_SET", "ERROR");
    }

    private Intent set(String file, int type) {
        AudioItem item = new AudioItem(file, "Morning", "", AudioItem.SourceType.ASSET);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio542675/playlist_3")
                .putExtra(P + "RINGTONE_TYPE", type);
        // Calls onHandleIntent directly on this thread, not through IntentService's worker. Idling
        // the main looper then delivers what the service posted there, such as the toast and
        // broadcasts.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        // Throws IndexOutOfBoundsException if no broadcast arrived.
        return received.get(received.size() - 1);
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws IOException {
        Intent done = set("morning.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "RINGTONE_SET", done.getAction());
        assertEquals("Set as ringtone", ShadowToast.getTextOfLatestToast());
        // The last segment of the default ringtone URI is the provider's row number, which locates
        // both the row values and the stored file.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE);
        ContentValues row = MediaStoreProvider.rows.get(Integer.parseInt(sound.getLastPathSegment()) - 1);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ringtones/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File stored = new File(MediaStoreProvider.dir, sound.getLastPathSegment());
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("Audio542675/playlist_3/morning.wav")) {
            // Reads as many asset bytes as the stored file holds and checks that read returned
            // that many. Then the stored copy must match byte for byte.
            byte[] expected = new byte[(int) stored.length()];
            assertEquals(expected.length, asset.read(expected));
            assertArrayEquals(expected, Files.readAllBytes(stored.toPath()));
        }
    }

    @Test
    public void unreadableTrackIsAnError() {
        // There is no asset named missing.wav, so the failure leaves no row and gives the
        // notification-specific message.
        Intent error = set("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "ERROR", error.getAction());
        assertTrue(MediaStoreProvider.rows.isEmpty());
        assertEquals("Could not set the notification sound", ShadowToast.getTextOfLatestToast());
    }
}
