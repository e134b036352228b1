/*
 * Runs AudioService directly through onStartCommand with a playlist built from Audio542675's
 * resource arrays, collecting every local STATE_CHANGED broadcast into states and every ERROR
 * message into errors. Each send idles the main looper, so state broadcasts are already in the
 * lists when a test asserts on them. ShadowMediaPlayer's provider gives every source 5000 ms and
 * no preparation delay unless a test replaces it. The last test pairs a fresh service with
 * Audio542675_PlaylistManager, and checks that a play request for a playlist that is not loaded
 * waits for the manager's load.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** AudioService playing Audio542675's playlist, as the screen hands it over. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev842139.app984112.";

    /**
     * Filled in arrival order by the receiver in setUp, so tests can assert the exact sequence of
     * states.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a 5000 ms duration and prepares at once, unless a test swaps
        // the provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ERROR broadcasts add their message; every other broadcast under this filter adds
                // its state name.
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Audio542675's list as its manager expands it: two asset tracks, then a live stream.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The four arrays are read by index in the same order, so entry i of each describes track
        // i.
        playlist = new Playlist.PlaylistBuilder("Audio542675/playlist_3", "Audio").addTracks(
                res.getStringArray(R.array.Audio542675_track_files), res.getStringArray(R.array.Audio542675_track_titles),
                res.getStringArray(R.array.Audio542675_track_descriptions), res.getStringArray(R.array.Audio542675_track_types)).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Flags 0 and start id 1; the idle lets prepare callbacks and state broadcasts run before
        // the caller asserts.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Passes -1 as the track index for actions that name no track.
     */
    private void send(String action) {
        send(action, -1);
    }

    @Test
    public void playsPausesResumesAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(5000, service.getDuration());

        // Playing again from Paused goes straight to Playing: only the first start passes through
        // Preparing, which gives the five states asserted below.
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // Next from index 1 reaches the live stream at 2, which reports -1 as its duration; next
        // again wraps to 0, and previous from 0 wraps back to 2, under the repeat mode in place
        // before setRepeatMode is called.
        send(service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(-1, service.getDuration());
        send(service.getNextAction());
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());

        // With ONE_TRACK a completion replays index 2; with OFF a completion at the last track
        // stops the player.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service.onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.onCompletion(null);
        assertTrue(service.isStopped());
    }

    @Test
    public void errorsSkipToTheNextTrackAFewTimesThenStop() {
        // No track can be opened: each error skips on, until three in a row stop the player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // Trace: track 0 fails and skips to 1, which fails and skips to 2, which fails too; the
        // third error stops the player at index 2 even with ALL_TRACKS set, so it never wraps to
        // 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 0);
        assertEquals(3, errors.size());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void playFromAPendingIntentLoadsItsPlaylistFirst() {
        // SAVE writes the playlist to Audio542675_playlist.json, so the later load has a file to
        // read.
        Audio542675_PlaylistManager.setCurrentPlaylist(playlist);
        Audio542675_PlaylistManager manager = Robolectric.buildService(Audio542675_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(P + "Audio542675.PlaylistManager.action.SAVE")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio542675_playlist.json"));
        // A fresh service has no playlist, so the PLAY intent carries the playlist id, the manager
        // prefix, the title and a PendingIntent that loads the file.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();

        Intent load = Audio542675_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "Audio542675_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio542675_PlaylistManager.getPackagePrefix())
                .putExtra(P + "extra.TITLE", "Evening")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, load, 0));
        fresh.onStartCommand(play, 0, 1);
        // Until the load runs, the service stays Preparing and shows the title taken from the
        // intent.
        assertEquals(AudioService.PlaybackState.Preparing, fresh.getState());
        assertEquals("Evening", fresh.getNowPlayingText());

        // The PendingIntent started the manager; it runs the load as the system would.
        Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips any other started services until it reaches the one that filterEquals the load
        // intent.
        while (started != null && !load.filterEquals(started)) {
            started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        manager.onHandleIntent(started);
        ShadowLooper.idleMainLooper();
        // After the load, the service holds the playlist at the requested index and is playing it.
        assertEquals(playlist.id, fresh.getPlaylist().id);
        assertEquals(1, fresh.getPlaylist().getCurrentIndex());
        assertTrue(fresh.isPlaying());
    }
}
