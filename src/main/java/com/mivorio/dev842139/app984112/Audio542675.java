/*
 * Shows a playlist of audio tracks with playback controls and drives playback through a bound
 * AudioService, sending it service intents and reacting to its local broadcasts. The list comes
 * straight from string-array resources, or, when those arrays need expanding, from the
 * Audio542675_PlaylistManager service, which is asked through intents to load, expand or save and
 * answers with broadcasts. The field playlist and the service's own playlist are reconciled when
 * the service connects and whenever a new list arrives. onStart binds the service and registers
 * the receivers, and onStop undoes both, so every callback checks audioService for null. A
 * per-track context menu opens track info, sets sounds after permissions, shares a description, or
 * sends cache and player requests.
 */
package com.mivorio.dev842139.app984112;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives control clicks, row clicks and row context-menu requests itself; refreshList passes
 * this same instance to the adapter in all three listener roles.
 */
public class Audio542675 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it, with the key "material", whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate fills it from AppTitles.getAppNameId, and both share
     * actions use it to name the app when there is no track text to share.
     */
    int appResId = -1;
    /**
     * Holds a ringtone request across the write-settings screen and the storage-permission prompt;
     * -1 means nothing is pending. It holds a GROUP_ value (1 to 3), not a RINGTONE_TYPE_ value,
     * because it doubles as the permission request code that onRequestPermissionsResult matches
     * against the GROUP_ cases. A grant, a denial, the negative button, a cancel and the result
     * callback each reset it and pendingItemIndex to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track waiting to become a sound; set and cleared together with
     * pendingRingtoneType.
     */
    private int pendingItemIndex = -1;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one already on
     * screen rather than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Only set when onToolbarSwatchReady receives a background other than -1, which is then also
     * painted onto the music controls.
     */
    private int controlsBackgroundColor;
    /**
     * Tint for active controls; applyToolbarColors replaces this starting value with the color it
     * is given or with the toolbar theme's text color.
     */
    private int defaultIconColor = -536870913;
    /**
     * Dimmed tint that applyToolbarColors derives from defaultIconColor; the shuffle and repeat
     * buttons wear it while their mode is off.
     */
    private int inactiveIconColor = -536870913;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack reads it
     * to choose between binding again and refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind request goes out so a second onStart does not bind twice. onServiceConnected
     * leaves it set; only onStop clears it, after unbinding.
     */
    private boolean serviceBinding = false;

    /**
     * These menu switches are read both when the context menu is built and again when an entry is
     * chosen; all start true, and the ringtone entry additionally needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share entry is forced onto the action bar with its own icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuAsAction = true;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;

    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it to null so the next call
     * finds the view again, and refreshPlaybackState treats null as leave to overwrite the title.
     */
    private TextView trackTitleView;
    /**
     * Next visibility the blinker applies to the current-time view; flipped on every tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text. It is saved only while the dialog shows, reapplied by
     * onPrepareDialog, and reset to 0 by showTrackInfo and prepareTrackInfo for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. fillStreamTrackInfo or the lookup callbacks
     * set them, onSaveInstanceState keeps them, and onPrepareDialog hides each section whose
     * string is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Item whose information is being looked up. Non-null means the progress dialog belongs on
     * screen, so it is saved as a parcelable and, on restore, makes onCreate request the playlist
     * with maximum age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. It is cancelled and dropped when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo and resetTrackInfoState once a result
     * arrives.
     */
    InfoTask trackInfoTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * A live-stream URI equal to this skips the network lookup in onPrepareDialog and shows empty
     * statistics instead. volatile makes a write on any thread visible to the UI thread that reads
     * it; the value is kept across recreation.
     */
    volatile String lastBadHtml;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained first in onCreate, because onStart registers and onStop unregisters all three
     * receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set by cacheConnection. Every cache action checks cacheService for null and, without it,
     * sends an intent to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheObserver cacheCallback;

    /**
     * True when the track arrays need expanding by the playlist manager. Then onStop saves the
     * list, onRestart may reload or expand it, and the refresh menu entry is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once a bound service and a playlist are both present; cleared
     * once the autoplay check has run.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list on screen. It may be swapped for the service's own instance when both are the same
     * playlist, or for the list the playlist manager delivers; the adapter is handed each new
     * instance.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu, or null before the menu exists or when refresh was
     * removed; showRefreshAction puts a progress view on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
     * it; cleared once shown or hidden.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; true whenever the playlist is expandable, and
     * kept across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It is saved so a recreated
     * activity loads with maximum age 0 and onPrepareDialog fills the views again.
     */
    boolean showingTrackInfo;

    /**
     * Name given to every playlist this screen builds, both the fixed list and the seed handed
     * over for expansion.
     */
    private final static String PLAYLIST_FOLDER = "Audio542675/playlist_3";
    /**
     * File name the manager loads from and saves to, and that the cache download's reload intent
     * points at.
     */
    private final static String PLAYLIST_FILENAME = "Audio542675" + "_playlist.json";
    /**
     * The first three are commands sent to Audio542675_PlaylistManager; the remaining five are the
     * broadcasts it answers with, all of which PlaylistManagerReceiver listens for.
     */
    private final static String ACTION_PLAYLIST_LOAD = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager.action.LOAD";
    private final static String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager.action.EXPAND";
    private final static String ACTION_PLAYLIST_SAVE = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager.action.SAVE";
    private final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_ERROR = "com.mivorio.dev842139.app984112.Audio542675.PlaylistManager.broadcast.ERROR";

    /**
     * Ids for the managed dialogs of showDialog: the filled info dialog and the indeterminate
     * progress shown while a lookup runs.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; its result comes back through
     * onActivityResult, while permission results use the GROUP_ codes.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Types passed to SetRingtoneService and getRingtoneTypeName. They do not equal the GROUP_ ids
     * (alarm is 4 here but GROUP_ALARM is 3), so the two sets are translated by switch statements,
     * never reused as each other.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;
    private ServiceConnection audioConnection;

    private BlinkTimer titleBlinker;

    /**
     * Track requested by the AutoPlayTrack intent extra, -1 when none; played once a bound service
     * and a playlist exist, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The connection and the blinker are built here because they capture this instance; the field
     * initializers for handler, cacheConnection and progressUpdater run before this body.
     */
    public Audio542675() {
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service hands out a LocalBinder holding a reference to itself; audioService
                // is null-checked afterwards because the reference can yield null.
                LocalBinder binder = (LocalBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                // Runs before the playlists are reconciled, so the seek bar and buttons first
                // reflect the service as it was found.
                refreshPlaybackState();

                // Connecting to a paused player that already holds this playlist makes the current
                // time blink, as a Paused broadcast would.
                if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }

                // If the service holds a non-empty list that is the same playlist, the screen
                // adopts the service's instance, so its current index and order show. If the
                // service holds no list or an empty one, it is given ours. A different non-empty
                // list in the service is left untouched and nothing is handed over.
                if (playlist != null && audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    if (service_playlist != null && service_playlist.size() != 0) {
                        if (playlist.isSamePlaylist(service_playlist)) {
                            playlist = service_playlist;
                            // Each handover resets the error count and turns auto start off, so
                            // binding alone never starts playback.
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(service_playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                    }
                    // Autoplay waits here when refreshList ran before the service was bound. An
                    // explicit track index wins over autoPlayFirst, and both are cleared so the
                    // request plays only once.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

                // Shuffle and repeat icons are repainted last, after the service may have supplied
                // the modes.
                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        // Toggles the current time display while playback is paused
        titleBlinker = new BlinkTimer(new Runnable() {
            // Each tick applies titleBlinkVisible and then flips it; starting from false the view
            // goes invisible, visible, invisible and so on. Ticks before the time view is found
            // change nothing.
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    }

    /**
     * Created while the activity is constructed, so it posts to that thread's looper, the main
     * thread; track-info dialog work goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * On connect the shared cache file is opened first and mergeAndDelete is called afterwards
     * with the per-screen file name, so the merge runs against an open cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542675_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value; only the bound flag and cacheCallback are reset.
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Order matters here: the broadcast manager must exist before onStart, the list views before
     * any refreshList, and the saved state before the playlist request, whose maximum age depends
     * on whether a dialog is being restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542675_activity_title);

        // The stub is swapped for the music_controls layout; with NO_ID the inflated view keeps
        // the id from its own layout instead of taking the stub's. If inflation yields nothing the
        // stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            // inflate ViewStub before get view
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is null-checked, so a layout without it is left unwired rather than
        // failing; play and pause are cached because updatePlayPauseButtons toggles them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check: the layout manager is set on it directly.
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is only the field's starting value, so the name lookup happens once per instance.
        if (appResId == -1) {
            appResId = AppTitles.getAppNameId(this);
        }

        boolean prepareDialog = false;

        // The keys mirror onSaveInstanceState. A dialog counts as being restored when the info
        // dialog was showing or a lookup item was saved; restored status text is written back to
        // the title at once.
        if (savedInstanceState != null) {
            prepareDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                prepareDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An absent extra yields -1, meaning no autoplay request.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;

        // While the manager is already loading, its broadcast will deliver the list, so nothing is
        // requested. Otherwise an expandable playlist is loaded from the saved file only if it is
        // younger than the maximum age (DAY_IN_MILLIS, 86,400,000 ms, or 0 while a dialog is
        // restored), and a fixed one is built from the arrays at once.
        if (!(Audio542675_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio542675_track_types, R.array.Audio542675_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // When a dialog is being restored, the maximum age passed to the manager is 0.
                // Otherwise it is one day.
                loadPlaylistIfStale((prepareDialog || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The fixed list takes its shuffle and repeat modes from getShuffleMode and
                // getRepeatMode, which read the saved player preferences first.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_FOLDER;
                Playlist.PlaylistBuilder tracksBuilder = builder.setItems(this,
                        R.array.Audio542675_track_files,
                        R.array.Audio542675_track_titles,
                        R.array.Audio542675_track_descriptions,
                        R.array.Audio542675_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here too, since no saved state
            // supplied it; an expansion already running shows the refresh progress.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio542675_track_types, R.array.Audio542675_track_files);
            }

            if (Audio542675_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the icon color from the toolbar theme;
        // onToolbarSwatchReady later passes a real color.
        applyToolbarColors(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if writing is now allowed, the parked request goes
        // on to the storage permission, but only when both pending values are set; otherwise the
        // request is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission has been granted
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    applyRingtoneAfterPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Fills the dialog fields for a live stream. With statistics, the title becomes the item
     * title, a blank line and the song title, e.g. "Radio" and "Jazz Hour" give "Radio", an empty
     * line, then "Jazz Hour". The statistics list online or offline, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are always emptied and the description
     * comes from the item.
     */
    private void fillStreamTrackInfo(AudioItem item, DownloadResult result) {
        String info;
        // The empty check compares references, so only a result that is the very object returned
        // by DownloadResult.empty() counts as having no statistics.
        if (result != null && result != DownloadResult.empty()) {
            // The platform line separator joins the lines, "\n" on Android.
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + crlf + crlf + result.getSongTitle() : item.title;
            info = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state on the calling thread, then posts the dialog work to the main-thread
     * handler, so the dialog is touched on the main thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one; showingTrackInfo is set before showDialog because
                    // onPrepareDialog fills the views only while it is true.
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** The track-info callbacks' way in: shows the statistics found for the item. */
    static void showTrackInfo(Audio542675 activity, AudioItem item, DownloadResult result) {
        activity.showTrackInfo(item, result);
    }

    /** Clears the running lookup, as the callbacks do before they fill the fields. */
    static void resetTrackInfoState(Audio542675 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * Starts the next info text at the top.
     */
    static void prepareTrackInfo(Audio542675 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Nothing to refresh: showDialog fills the info views from the fields in onPrepareDialog. */
    static void updateTrackInfoViews(Audio542675 activity) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A lookup still running is cancelled and dropped with its item, and the service reference is
     * released, so later callbacks find nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Creates the adapter the first time and afterwards hands it the current playlist; the saved
     * scroll position is restored on every call. Before onCreate has found the RecyclerView it
     * does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542675));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        // Autoplay starts only when the player is stopped, or paused on a
        // different playlist. Without a bound service both flags are kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            // For example, a request for track 2 with the service paused on another playlist plays
            // track 2; with the service paused on this same playlist nothing plays, yet the
            // request is still consumed and never fires later.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542675_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout onCreate filled.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle and repeat modes live in this named preferences file under PLAYLIST_MODE and
     * REPEAT_MODE, apart from the activity's own preferences that hold the scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences(
                "com.mivorio.dev842139.app984112.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first; the playlist, then the service, then SEQUENTIAL are
     * reached only when no preferences object is available, since the saved lookup otherwise
     * defaults to SEQUENTIAL itself.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.PlaylistShuffleMode loadSavedShuffleMode() {
        Playlist.PlaylistShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String defaultMode = Playlist.PlaylistShuffleMode.SEQUENTIAL.name();
            String shuffle = prefs.getString("PLAYLIST_MODE", defaultMode);
            shuffleMode = Playlist.PlaylistShuffleMode.valueOf(shuffle);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String repeat = prefs.getString("REPEAT_MODE", defaultMode);
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        return repeatMode;
    }

    /**
     * Scrolls to the row stored by saveListScroll, or to row 0 when nothing was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown, such as an
     * empty list or one taller than the screen, which is stored as 0. The player state and current
     * index are stored alongside, and commit writes synchronously.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists react: an EXPANDED status starts a new expansion and stops there,
     * a SAVED status reloads the file if it is older than a day, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio542675_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The scroll position is written on every pause, so restoreListScroll always finds the latest
     * one.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back. The scroll offset is taken from the live dialog only while
     * it shows; otherwise no offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; with lastBadHtml equal to "x", a
     * stream at "x" gives false and one at "y" gives true.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Binds the player service at most once per start cycle and registers each receiver only while
     * its field is null, so repeated starts do not register twice; onStop nulls the fields again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // BIND_AUTO_CREATE creates the service if it is not running; the intent carries
                // the START action and player type 0.
                Intent playIntent = new Intent("com.mivorio.dev842139.app984112.audio.action.START", null, this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYER_TYPE", 0);
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            // State, now-playing text, position, track-change and error broadcasts from the
            // player, all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app984112.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app984112.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app984112.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app984112.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app984112.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // The ringtone service's success and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app984112.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app984112.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            playlistFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(ACTION_PLAYLIST_SAVED);
            playlistFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            playlistFilter.addAction(ACTION_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Updates the controls even before the bind completes; with no service yet they show the
        // stopped, no-track state.
        refreshPlaybackState();
    }

    /**
     * An expandable playlist is saved only while the manager is neither saving nor expanding, so
     * its work in progress is not overwritten.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio542675_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is undone too. Both flags are reset on unbind so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister receiver
        if (audioReceiver != null) {
            // Each receiver field is nulled after unregistering so the next onStart registers a
            // fresh one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Refresh progress does not survive a stop.
        hideRefreshAction();
    }

    /**
     * Player commands go to the service as intents built from the service's own action names;
     * every branch needs audioService except the local moves of previous and next.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands this screen's playlist to the service, replacing whatever it
                        // held, and asks for the current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev842139.app984112.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // If the service holds this playlist it moves; otherwise only the local list's
                    // current index moves and the list redraws, with nothing played.
                    if (isCurrentPlaylistPlaying()) {
                        Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // A tap toggles between the two modes, taking the saved mode as the current
                    // one.
                    Playlist.PlaylistShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // A tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            // Off->Repeat current track
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            // Repeat current track->Repeat all tracks
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            // Repeat all tracks->Off
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds the "listening to" text for sharing. With a title, album, artist and year follow in
     * parentheses, each only if non-empty: title "Song", album "Album", year "1999" and no artist
     * give "Song (Album, 1999)". A shareable URI is appended after a space. Without a title only
     * the URI is used, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem currentItem) {
        String description = "";
        if (currentItem != null) {
            String title = currentItem.title;
            String album = currentItem.album;
            String artist = currentItem.artist;
            String year = currentItem.year;

            boolean hasTitle = title != null && title.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasTitle) {
                description = title;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (currentItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            } else {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Parks the request, then asks before sending the user to the system write-settings screen for
     * this package; the result returns to onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS.
     * The negative button and a cancel both drop the parked request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app984112"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id names the action, which is how
        // onContextItemSelected decodes it. An invalid position adds nothing; track info is
        // offered only when the item exists, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Group ids of the context entries; onContextItemSelected also handles groups 11 to 19.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position; -1 goes to the superclass. Track info parks
        // the item and shows the progress dialog, whose onPrepareDialog starts the lookup.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(itemIndex);
                if (currentItem != null) {
                    pendingTrackItem = currentItem;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // For the three sound groups the write-settings check comes first; with that allowed,
        // applyRingtoneAfterPermission moves on to the storage permission.
        switch (groupId) {
            case GROUP_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAfterPermission(GROUP_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, itemIndex);
                    }
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAfterPermission(GROUP_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, itemIndex);
                    }
                }
                break;
            }
            case GROUP_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAfterPermission(GROUP_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM, itemIndex);
                    }
                }
                break;
            }
            case GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            // The app-name fallback covers an empty description.
                            String description = describeTrack(currentItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppTitles.getAppName(this, appResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download into the cache, then play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    // Downloads a cacheable, non-live item and plays it when done. The play
                    // command is wrapped as a PendingIntent for the cache service to fire,
                    // carrying a second PendingIntent that reloads the saved playlist. Each gets a
                    // fresh request code from UniqueIds, because PendingIntents with equal intents
                    // and equal codes are reused and extras do not count toward that equality.
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.sourceType.isLiveStream()) {
                        int id = UniqueIds.next();

                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev842139.app984112.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app984112.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542675_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app984112.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542675_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        UniqueIds.next(),
                                        loadIntent,
                                        0));
                        PendingIntent cachePendingIntent = PendingIntent.getService(this, id, playIntent, 0);

                        if (cachePendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true, cachePendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev842139.app984112.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.AUTOPLAY_INTENT", cachePendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio542675.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download into the cache without playing
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    // Same download without autoplay; a bound cache service is asked directly.
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.sourceType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app984112.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.FROM_URI", currentItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.startDownload(currentItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; the error count and auto start are reset first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The player seeks back to 0 only when it holds this playlist and the item is
                    // the current one. The cached position is reset whenever the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                        changed = true;
                    }
                    // The list redraws only when a position was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Remove from the cache
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        // Without a bound cache service the delete goes out as an intent.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app984112.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.FROM_URI", currentItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.delete(currentItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups report true; unknown groups were passed to the superclass above.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO: {
                // The view is kept so onPrepareDialog can fill the same instance on each showing
                // and onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a lookup runs: it cancels it, forgets the item and
                // removes the dialog so the next lookup creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, rule and text appear only for a non-empty string; the title
        // falls back to track_has_no_title.
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is reapplied only when a description is shown, since
                        // the restore sits inside that branch.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.sourceType.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        Audio542675$16 callback = new Audio542675$16(this, trackItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                        return;
                    }
                    showTrackInfo(trackItem, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                Audio542675$17 callback = new Audio542675$17(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String folder = playlist != null ? playlist.audioFolder : null;
                        String path = trackItem.assetPath(folder);
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio542675$18(this, trackItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(trackItem.uri);
                return;
            }
            // Without a pending item a different runnable, holding only the activity, is posted.
            if (handler != null) {
                handler.post(new Audio542675$19(this));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entries that set handled are consumed here; the rest also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // Prefers the service: when prepared, its now-playing text unless it is the
                // no_track placeholder, plus a shareable URI after a space. Otherwise the local
                // current item is described, and the app name is the last resort.
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = describeTrack(currentItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppTitles.getAppName(this, appResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the superclass is offered them too.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries act only with a playlist; without one they go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share this activity
                int action = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(action);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives the ringtone service's two result broadcasts; registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app984112.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev842139.app984112.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player, off the main thread;
     * activity must be set before execute because it is read without a null check. Returns whether
     * any record changed, which onPostExecute uses to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542675 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With verification off, hasCachedFile is never called and every file counts as
                // missing, so downloaded records are unflagged.
                boolean cacheEnabled = CachePreferences.verifyCachedFiles();
                boolean downloadEnabled = CachePreferences.autoDownloadQueued();

                // With the service bound each row also gets its play state; without it only the
                // file checks run.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the comparison item is
                    // AudioItem.empty(), and isCurrent only matters together with
                    // isCurrentPlaylist.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();

                    // isCancelled is checked before each row, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSame(currentItem);

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Two repairs: a record flagged downloaded whose file is gone is
                            // unflagged; a record in DOWNLOADED state but not flagged is flagged
                            // when its file exists, else reset to NONE.
                            if (cacheItem.downloaded) {
                                boolean hasCachedFile = cacheEnabled ? activity.hasCachedFile(cacheItem.fileName) : false;
                                if (!hasCachedFile) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCachedFile = cacheEnabled ? activity.hasCachedFile(cacheItem.fileName) : false;
                                if (hasCachedFile) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when auto download is on and they are
                            // cacheable and not live; a PLAYING or STREAMING record for anything
                            // but the player's current item becomes STOPPED.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrent) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The player's current item gets STREAMING, PLAYING or PAUSED from the
                        // service; a stopped player leaves its record alone.
                        if (isCurrentPlaylist && isCurrent) {
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != null) {
                                activity.cacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean hasCachedFile = cacheEnabled ? activity.hasCachedFile(cacheItem.fileName) : false;
                                if (!hasCachedFile) {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCachedFile = cacheEnabled ? activity.hasCachedFile(cacheItem.fileName) : false;
                                if (hasCachedFile) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and something changed.
            boolean changed = (Boolean) result;
            if (!(isCancelled()) && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers, delivered on the main thread by the local broadcast
     * manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restartPlayback = false;

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // restartPlayback must be computed before the playlist field is overwritten below,
                // because isSamePlaylist() compares against the list this screen showed until now.
                Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
                restartPlayback = audioService != null && (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist));
                // The user's modes are read before the loaded list replaces the field and are then
                // applied to it, so a loaded file cannot override them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542675_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Compares the service's list with the field just set, carries the service's
                    // current index and state over, and hands the list to the service.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // Written straight back, which stores the reapplied modes in the file.
                    savePlaylist();

                    // The service receives the new list a second time here and its error count is
                    // reset again.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no usable saved file the list is built afresh by expansion.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as a load without the save, since expandPlaylist already asked the
                // manager to save after expanding; the progress view is removed afterwards.
                Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
                restartPlayback = audioService != null && (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542675_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {

            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING has a visible
                // effect, ending the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the player's broadcasts; everything is ignored while the service is unbound or
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev842139.app984112.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app984112.extra.STATE");

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button, a steady time and a zeroed
                    // position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped zeroes the position and clears a real title, leaving the no_track
                    // placeholder in place.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the controls, which also schedules the once-a-second
                    // progress updater.
                    case Playing: {
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app984112.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is applied only when a seek bar is present.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app984112.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app984112.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app984112.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked while the
                // player is stopped and a real title is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app984112.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev842139.app984112.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app984112.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Despite the name, true whenever the bound service holds the same playlist as the screen,
     * whether playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * ringtoneType is a GROUP_ id. Without storage permission it asks for it, with an explanation
     * first when the system suggests one, using the GROUP_ id as request code so
     * onRequestPermissionsResult can resume. With permission it translates the id and starts at
     * once, e.g. GROUP_NOTIFICATION 2 to RINGTONE_TYPE_NOTIFICATION 2.
     */
    private void applyRingtoneAfterPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRingtoneType still holds the GROUP_ id parked at
                                        // the top of this method.
                                        ActivityCompat.requestPermissions(Audio542675.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        Audio542675.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case GROUP_RINGTONE: {
                    startSetRingtone(position, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case GROUP_NOTIFICATION: {
                    startSetRingtone(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_ALARM: {
                    startSetRingtone(position, RINGTONE_TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone.
        TelephonyManager telephony =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean hasCachedFile(String path) {
        // False for a null or empty name or an unbound cache service; otherwise checks the file
        // inside the cache directory.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(), path).exists();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index and item, not a live
     * stream, and telephony when a ringtone is wanted; each failure shows a toast. Then
     * SetRingtoneService gets the item, the playlist's audio folder and the RINGTONE_TYPE value.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.sourceType.isLiveStream()) {
                        Toast.makeText(Audio542675.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev842139.app984112.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev842139.app984112.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev842139.app984112.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio542675.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio542675.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio542675.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RINGTONE_TYPE values; a GROUP_ value such as GROUP_ALARM 3 matches no case and
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resid);
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only media fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, modes and owner, then
     * asks it to expand the four string arrays and save the result to PLAYLIST_FILENAME. The
     * progress view shows until the EXPANDED or error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio542675_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio542675_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542675_track_files);
        intent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542675_track_titles);
        intent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542675_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542675_track_types);
        intent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager loads the saved file only if it is younger than the maximum age; a NOT_LOADED
     * answer makes the receiver start an expansion.
     */
    private void loadPlaylistIfStale(long milliSeconds) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio542675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSeconds);
        startService(intent);
    }

    private void savePlaylist() {
        // The current list is placed in the manager's static slot before the SAVE intent goes out.
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio542675_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio542675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a menu item yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the new list to the bound service. If the service's list differs from the field
     * playlist but is the same playlist, the player's current track is located in the new list,
     * first by item and then by URI, and made current; a different playlist returns with nothing
     * handed over. For example, if the service's index is -1 while it plays item u, and u sits at
     * 6 in the new list, 6 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.validate();
                if (!service_playlist.isEqualTo(playlist)) {
                    if (!service_playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = service_playlist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a lookup that found nothing, fails isValidIndex, so the new
                    // list keeps whatever index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so the list shows the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list is handed to the service even when the service had no playlist.
            // Each playlist handover resets the service's error count.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Updates the seek bar and time from the player and reposts itself every 1000 ms while
     * playing; once playback stops it stops rescheduling. A position of -1 sets progress -1 and
     * the time to "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio542675.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument,
     * BUTTON_POSITIVE or the negative button.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            // The blinker keeps toggling until stopTimeBlink.
            titleBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stops only once the time view has been found, and then forces it visible, since a stop
        // can land on an invisible tick.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void resetSeekBar() {
        // The seek bar may have been dropped in onStop, so it is found again if needed.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void refreshPlaybackState() {
        // The seek bar is looked up on every call. When the service holds this playlist the bar is
        // enabled, and if the player is prepared its maximum, position, total time and title are
        // set and the updater scheduled; otherwise the bar is disabled, both times read "0:00" and
        // the title shows no_track.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet or shows nothing
                    // or the placeholder, so a title from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekProgress = audioService.getCurrentPosition();
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTimeText(TimeFormatter.format(seekProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1
                            ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the player only while it holds this playlist; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is always updated, even without a view, so the saved state holds the latest
        // text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing on this playlist; when both buttons exist
        // exactly one is visible.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int iconColor) {
        // -1 asks for the toolbar theme's text color; if the theme attribute is missing the
        // previous default stays. The inactive color is the theme's dimmed version of the default,
        // or the default itself without a theme. Shuffle and repeat start inactive until their
        // indicators are updated.
        if (iconColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                defaultIconColor = iconColor;
            }
        } else {
            defaultIconColor = iconColor;
        }
        inactiveIconColor = defaultIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, themeResId), defaultIconColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultIconColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultIconColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(defaultIconColor);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SHUFFLE keeps whatever drawable the button has and only switches to the full color;
            // SEQUENTIAL and any other mode restore the shuffle icon, dimmed.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // ONE_TRACK swaps in the repeat-one icon; OFF and any other mode dim the plain icon;
            // ALL_TRACKS shows the plain icon in the full color.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
        // Shuffles the local list when switching on; the service's list is reshuffled only when
        // its order differs from ours or there is no local list, so a shared order is not
        // scrambled twice. The mode is saved with commit before the toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_playlist;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        } else {
            service_playlist = null;
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE
                    && (playlist != null ? !service_playlist.hasSameOrder(playlist) : true)) {
                service_playlist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter; the local list and the saved preference
        // follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Makes the position current, then plays it through the service only if the adapter has an
     * item there and the service reference is set. The title view is dropped so the next title
     * update finds it fresh; if the binding has lapsed the play intent is also used to bind again,
     * otherwise the controls refresh now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(position) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app984112.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

}
