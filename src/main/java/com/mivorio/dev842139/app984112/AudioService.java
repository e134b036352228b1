/*
 * Owns one MediaPlayer and the Playlist it walks. A PLAY resumes the paused track, plays an index
 * of the held list, or, when it names another list, registers for a manager's load broadcasts,
 * sends the load PendingIntent and plays once it picks the loaded list out of loadedPlaylists.
 * Each track goes through play, which releases the old player, prepares a new one asynchronously
 * and enters the foreground; onPrepared starts it, while onCompletion and onError advance the
 * list. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it.
 */
package com.mivorio.dev842139.app984112;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one playlist at a time for every screen, bound and started. Screens send it PLAY (with a
 * track index), PAUSE, STOP, PREVIOUS and NEXT, and hear its state, position, now-playing text and
 * errors as local broadcasts. It plays in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers both a track being prepared and a play waiting for its playlist to load.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev842139.app984112.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * setState always sends 0 under this key.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * The key under which a manager's PLAYLIST_LOADED broadcast names the list it loaded; it is
     * compared with the awaited id.
     */
    private static final String MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 542001;
    /** Errors in a row after which the service stops skipping to the next track. */
    private static final int MAX_ERRORS = 3;

    /** Playlists the managers have loaded, by id, for a play that waits for its list. */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

    /** Consecutive playback errors; every hand-over of a playlist resets it. */
    int errorCount;

    private Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only while a play waits for its list; the receiver is registered for exactly that time,
     * and dropPendingPlay clears both.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver pendingReceiver;

    /** Called by a manager's worker thread before it broadcasts PLAYLIST_LOADED. */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            // Written on a manager's worker thread and read on the main thread, so both sides lock
            // the map.
            synchronized (loadedPlaylists) {
                loadedPlaylists.put(playlist.id, playlist);
            }
        }
    }

    /** Called by a manager's worker thread with an expanded playlist; screens hand it over. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any command; onCreate
        // runs before onStartCommand and onBind.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // The index that previous leaves current is played from its start.
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // The next track plays only when advance reports true; otherwise nothing changes here.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the system kills the service, it is not recreated until a new start
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        // Also unregisters a receiver still waiting for a playlist, which would otherwise outlive
        // the service.
        dropPendingPlay();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts the list; it starts by itself only when auto-start is on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A repeat mode chosen before this list arrived is carried onto it; with none chosen, the
        // list keeps its own.
        if (playlist != null && repeatMode != null) {
            playlist.repeatMode = repeatMode;
        }
        if (autoStart && playlist != null && state == PlaybackState.Stopped) {
            // A current index below zero, such as -1, starts at the first track.
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void seekTo(int ms) {
        // Seeking works only while playing or paused; while preparing or stopped the call does
        // nothing and nothing is broadcast.
        if (player != null && isPrepared()) {
            player.seekTo(ms);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public int getCurrentPosition() {
        return player != null && isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live streams and an unknown length both give -1, and a duration of 0 from the player
        // counts as unknown.
        if (player == null || !isPrepared() || (currentItem != null && currentItem.sourceType.isLiveStream())) {
            return -1;
        }
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track comes over the network rather than from a file here. */
    public boolean isStreaming() {
        // Every source type except ASSET counts, so a remote file does as well as a live stream.
        return currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        }
        // Without a list, the choice saved in the screens' preferences under REPEAT_MODE is read,
        // OFF when none was saved.
        String name = prefs().getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        String name = prefs().getString("PLAYLIST_MODE", null);
        return name != null ? Playlist.PlaylistShuffleMode.valueOf(name) : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A play that names a list other than the held one, or any list when none is held, waits
        // for that list to load first.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // An index of -1, or no index at all, means the list's current track, or the first when
        // none is current.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming the paused current track restarts the same player without preparing it again,
        // so it goes on from where it paused; any other index is played afresh.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && player != null) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    /** A play from a PendingIntent whose playlist this service does not hold: load it first. */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // At most one play waits at a time: a newer one drops the older receiver first.
        dropPendingPlay();
        if (managerPrefix == null || loadIntent == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        // Preparing tells the screens a track is coming while the list loads, and the title, when
        // given, shows at once.
        setState(PlaybackState.Preparing);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                onPendingPlaylistResult(result);
            }
        };
        // The receiver is registered before the load is sent, so a fast answer cannot be missed.
        broadcastManager.registerReceiver(pendingReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            dropPendingPlay();
            sendError(getString(R.string.error_no_playlist));
            setState(PlaybackState.Stopped);
        }
    }

    private void onPendingPlaylistResult(Intent result) {
        String action = result.getAction();
        if (action != null && action.endsWith("broadcast.PLAYLIST_LOADED")) {
            // A loaded broadcast for another list is ignored, and the wait goes on.
            if (!pendingPlaylistId.equals(result.getStringExtra(MANAGER_PLAYLIST_ID))) {
                return;
            }
            Playlist loaded;
            synchronized (loadedPlaylists) {
                // The manager put the list here through onPlaylistLoaded before broadcasting;
                // removing it hands it over once and keeps the map from holding it.
                loaded = loadedPlaylists.remove(pendingPlaylistId);
            }
            // Read before dropPendingPlay ends the wait.
            int index = pendingIndex;
            dropPendingPlay();
            if (loaded != null) {
                // A new list starts with a clean error count, so skipping on errors gets its full
                // MAX_ERRORS tries.
                errorCount = 0;
                setPlaylist(loaded);
                play(index);
                return;
            }
        } else {
            dropPendingPlay();
        }
        // Reached on NOT_LOADED, on the manager's ERROR, or when the loaded list was not found in
        // the map.
        sendError(getString(R.string.error_no_playlist));
        setState(PlaybackState.Stopped);
    }

    private void dropPendingPlay() {
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
        pendingPlaylistId = null;
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // The previous player is released first, and onPrepared ignores a prepare that does not
        // come from the current player.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.audioFolder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Once setDataSource has returned, closing the descriptor leaves the player's
                // source usable.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            // Entering the foreground before the asynchronous prepare keeps the service running
            // while a remote track buffers.
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source is handled like a player error: it is counted
            // and may skip to the next track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        // A stop while already stopped broadcasts nothing.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            // A successful prepare ends an error run, so the count grows only over errors in a
            // row.
            errorCount = 0;
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            // With no next track, or no list, playback stops and the notification goes.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        String title = currentItem != null ? currentItem.title : "";
        sendError(getString(R.string.error_playing_track, title));
        // With MAX_ERRORS at 3, the first and second errors in a row skip to the next track, and
        // the third stops: errorCount reaches 3, which is not below 3.
        if (errorCount < MAX_ERRORS && playlist != null && playlist.advance(Playlist.AdvanceReason.ERROR)) {
            final int next = playlist.getCurrentIndex();
            // The next play is posted instead of run here, so it starts only after this callback,
            // or the catch in play that called it, has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    play(next);
                }
            });
        } else {
            stop();
        }
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the list, so code that holds the list can read it without the
            // service.
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens the screen that owns the list, by class name, or the
        // launcher when the list names none.
        String owner = playlist != null && playlist.ownerClassName != null
                ? playlist.ownerClassName : LauncherActivity.class.getName();
        Intent open = new Intent().setClassName(this, owner).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
    }
}
