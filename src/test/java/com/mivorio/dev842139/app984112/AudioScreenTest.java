/*
 * Drives both audio screens through Robolectric, one full run per row of screens(), against a real
 * AudioService bound before each screen is built. Each helper performs a click, row tap, menu or
 * context action and then calls TestHost.runServices(audio), so every assertion reads the screen
 * and service only after that call. Tests cover the playlist rows, the playback controls, the
 * shuffle and repeat modes kept in shared preferences, the share and set-as intents, the track
 * info dialog, the refresh spinner and rotation. The rotate helper replaces controller and screen,
 * so helpers called after it act on the new activity.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/** The jobs of both audio screens, opened from the launcher's intent with the system's services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Package prefix joined to the preference file name and to the set-as extra keys this test
     * checks.
     */
    private static final String P = "com.mivorio.dev842139.app984112.";

    /**
     * Each row gives the run's name, the screen class, its playlist titles in list order, and the
     * first track's asset path inside the folder named by the first element; {0} names each run
     * after that first element.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio542675", Audio542675.class, new String[] {"Morning", "Evening", "Live radio"}, "playlist_3/morning.wav"},
                {"Audio542680", Audio542680.class, new String[] {"News", "Weather"}, "playlist_5/news.wav"}});
    }

    private final String name;
    private final Class<? extends MivorioActivity> screenClass;
    private final String[] titles;
    private final String firstAsset;
    /**
     * Replaced by rotate, so screen and every helper follow the newest activity.
     */
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;
    private AudioService audio;

    public AudioScreenTest(String name, Class<? extends MivorioActivity> screenClass, String[] titles, String firstAsset) {
        this.name = name;
        this.screenClass = screenClass;
        this.titles = titles;
        this.firstAsset = firstAsset;
    }

    @Before
    public void open() throws Exception {
        // The service is bound before the activity is built, and setup() takes the activity
        // through create, start and resume to visible, so list rows are laid out by the time tests
        // look them up.
        audio = TestHost.bindAudioService();
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        TestHost.runServices(audio);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        TestHost.runServices(audio);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so position must
     * be one the list is showing.
     */
    private void tapRow(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        TestHost.runServices(audio);
    }

    /**
     * Falls back to a bare RoboMenuItem when the toolbar menu has no item with this id, so actions
     * that are not in the toolbar still reach onOptionsItemSelected; returns whether the screen
     * handled it.
     */
    private boolean menu(int id) throws Exception {
        MenuItem item = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
        boolean handled = screen.onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
        TestHost.runServices(audio);
        return handled;
    }

    /**
     * The item id carries the row position and the group id picks which context action runs, as
     * onContextItemSelected reads them.
     */
    private void contextAction(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        TestHost.runServices(audio);
    }

    /**
     * Holds the PLAYLIST_MODE and REPEAT_MODE strings the screen stores; the file name is P
     * followed by AudioActivity.
     */
    private SharedPreferences modes() {
        return screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void listsItsPlaylist() {
        RecyclerView list = list();
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        // The expected title resource is picked by the screen's type, so each run checks its own
        // title.
        assertEquals(screen.getString(screen instanceof Audio542675
                ? R.string.Audio542675_activity_title : R.string.Audio542680_activity_title), screen.getSupportActionBar().getTitle());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        // The controls show the tapped title and its total time as minutes and seconds, and swap
        // the play button for pause.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // The foreground notification's content intent must open the same screen class that
        // started playback.
        Notification playing = shadowOf(audio).getLastForegroundNotification();
        assertEquals(screenClass.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void controlsDriveTheService() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals(titles[1], audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], audio.getCurrentItem().title);

        // The change is fed straight to the seek bar's listener with fromUser true, then the main
        // looper is idled; progress 2000 moves the service to 2000 ms, and the current time reads
        // 0:02.
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stop comes from the options menu, and afterwards the play button is shown again.
        assertTrue(menu(R.id.stop));
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleTheirModesAndKeepThem() throws Exception {
        // Each shuffle click toggles the mode, shows a toast and stores the result: the first
        // click gives SHUFFLE, the second SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        // notices[i] and stored[i] pair up: three repeat clicks step through ONE_TRACK, ALL_TRACKS
        // and OFF in that order, each with its own toast.
        int[] notices = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(notices[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes().getString("REPEAT_MODE", null));
        }

        // The menu items set a mode directly instead of stepping through the cycle.
        assertTrue(menu(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        // Context group 4 on row 1 shares that row while nothing plays; the text only has to start
        // with the title phrase.
        contextAction(4, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + titles[1]));

        // After row 0 plays, the menu share must give exactly the phrase; the loop skips any
        // activity intents queued earlier until it reaches the ACTION_SEND one.
        tapRow(0);
        assertTrue(menu(R.id.share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        while (!Intent.ACTION_SEND.equals(shared.getAction())) {
            shared = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals("Listening to " + titles[0], shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Waits for the lookup, which runs off the main thread, to show the info dialog for a track. */
    private Dialog waitForTrackInfo(String title) throws Exception {
        // Up to 300 rounds of idling the main looper and sleeping 10 ms, about three seconds,
        // before failing; only a showing dialog whose title_text equals title counts.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
            if (shown != null && shown.getText().toString().equals(title)) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog for " + title);
    }

    @Test
    public void trackInfoShowsTheTagsFound() throws Exception {
        // The metadata is registered under the same DataSource the screen builds for this asset:
        // the transform keys on the start offset alone, so any descriptor for this asset maps to
        // asset@offset.
        AssetFileDescriptor fd = screen.getAssets().openFd(name + "/" + firstAsset);
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // Group 6 on row 0 asks for track info; only an artist was registered, so the album line
        // stays hidden.
        contextAction(6, 0);
        Dialog dialog = waitForTrackInfo(titles[0]);
        assertEquals("The Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void setAsStartsTheRingtoneServiceForTheTrack() throws Exception {
        // Storage permission and a mounted state are set up first, because the test expects each
        // set-as action to start the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // groups[i] on row 1 must start SetRingtoneService with types[i] as its ringtone type,
        // together with the row's item and an audio folder.
        int[] groups = {1, 2, 3};
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            RoboMenuItem item = new RoboMenuItem(1);
            item.setGroupId(groups[i]);
            screen.onContextItemSelected(item);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
            assertEquals(types[i], started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            AudioItem track = started.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
            assertEquals(titles[1], track.title);
            assertNotNull(started.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        }
        // Only Audio542675 has a third row, Live radio; group 3 on it starts no service and shows
        // the live stream toast naming alarm_sound.
        if (screen instanceof Audio542675) {
            RoboMenuItem live = new RoboMenuItem(2);
            live.setGroupId(3);
            screen.onContextItemSelected(live);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshExpandsTheExpandablePlaylistWithItsSpinner() throws Exception {
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The saved playlist file must exist after setup; deleting it makes the refresh write it
        // again.
        assertTrue(screen.getFileStreamPath(name + "_playlist.json").delete());
        // Right after the refresh the item holds an action view as its spinner; once services run,
        // the view is cleared, the file is back and the list has the same number of rows.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        TestHost.runServices(audio);
        assertNull(refresh.getActionView());
        assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }

    /** Turns the screen; shownDialogs are the managed dialogs that the system shows again on the way. */
    private void rotate(int... shownDialogs) throws Exception {
        // Saves state, tears the old activity down and builds a new one from that state through
        // create and start; the given dialog ids are shown before restoreInstanceState so that
        // restoring finds them showing, as after a real turn.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass).create(state).start();
        screen = controller.get();
        for (int id : shownDialogs) {
            screen.showDialog(id);
        }
        controller.restoreInstanceState(state).resume().visible();
        TestHost.runServices(audio);
    }

    @Test
    public void survivesRotationWithItsDialogAndListPosition() throws Exception {
        contextAction(6, 1);
        waitForTrackInfo(titles[1]);
        // The info dialog opened for row 1 must be showing again after the turn, and the list must
        // be back at full length.
        rotate();
        assertEquals(titles.length, list().getAdapter().getItemCount());
        // The track has no tags: the dialog falls back to the track's own title and description.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        // Turned while an asset track's lookup still runs: its progress dialog (3) comes back
        // before the saved playlist has loaded.
        RoboMenuItem lookup = new RoboMenuItem(0);
        // Group 6 on row 0, an asset track, starts a lookup; rotating at once with dialog 3 means
        // the lookup ends on the new screen, which must still show the info dialog for row 0.
        lookup.setGroupId(6);
        screen.onContextItemSelected(lookup);
        rotate(3);
        waitForTrackInfo(titles[0]);
    }
}
