/*
 * Drives a playlist screen for audio tracks, with play, pause, seek, shuffle and repeat controls.
 * In onStart it binds to AudioService and registers local receivers, and onStop undoes both. The
 * track list is either built straight from resource arrays or loaded and expanded by the playlist
 * manager service, whose broadcasts replace the playlist field and push it to the bound service
 * through syncServicePlaylist. Context-menu actions either pass a track through the write-settings
 * and storage permission steps to SetRingtoneService, or go to the cache service. Track info runs
 * through the progress dialog: onPrepareDialog starts a lookup task, and showTrackInfo fills the
 * fields that the info dialog shows.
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
import android.media.RingtoneManager;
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
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. The adapter position arrives as the context menu item id, so
 * onContextItemSelected can find the track again.
 */
public class Audio542680 extends MivorioActivity implements View.OnClickListener, 
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Permission request codes
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * These codes and RINGTONE_REQUEST go to the storage permission request and are held in
	 * pendingPermissionRequest. onRequestPermissionsResult and requestAudioAs map each one back to
	 * its RingtoneManager type.
	 */
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, matched only in onActivityResult, which
	 * then resumes the pending set-as request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_ACTIVITY = 50;

	// Dialog ids
	static final int TrackInfoDialogId = 2;
	/**
	 * Ids for the managed dialogs. Showing ProgressDialogId does more than display a spinner:
	 * onPrepareDialog starts the metadata lookup for pendingTrackItem.
	 */
	static final int ProgressDialogId = 3;

	// Context menu groups
	private static final int ContextMenuGroupRingtone = 1;
	/**
	 * The group id picks the action in onContextItemSelected, and the item id holds the playlist
	 * position of the row the menu was opened on.
	 */
	private static final int ContextMenuGroupNotificationSound = 2;
	private static final int ContextMenuGroupAlarmSound = 3;
	private static final int ContextMenuGroupShare = 4;
	private static final int ContextMenuGroupTrackInfo = 6;
	private static final int ContextMenuGroupCacheAndPlay = 11;
	private static final int ContextMenuGroupAddToCache = 12;
	private static final int ContextMenuGroupRemoveFromCache = 13;
	private static final int ContextMenuGroupPlayTrack = 14;
	private static final int ContextMenuGroupResumeTrack = 15;
	private static final int ContextMenuGroupPauseAt = 16;
	private static final int ContextMenuGroupStopAt = 17;
	private static final int ContextMenuGroupResetPlaybackAt = 18;
	private static final int ContextMenuGroupDeleteCacheFile = 19;

	/**
	 * Interval at which progressUpdater reposts itself while the service is playing.
	 */
	private static final long MillisPerSecond = 1000L;
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), passed as the maximum playlist age
	 * when loading. A restore of track-info state passes 0 instead.
	 */
	private static final long DailyExpirationMillis = 86400000L;

	private static boolean enabled = true;

	/**
	 * Shared by every instance. isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected RecyclerView playlistView;
	/**
	 * Set true when the activity hands over a non-config instance and false again in onPause.
	 */
	private boolean retainingConfig;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the first track is played once the service and playlist are both ready. onCreate
	 * sets it false, and the code that acts on it clears it after one use.
	 */
	private boolean refreshPending;
	/**
	 * Records a spinner request made before the options menu created refreshItem.
	 * onCreateOptionsMenu starts the spinner and clears it.
	 */
	private boolean startProgressWhenReady;
	private Playlist playlist;
	private int toolbarSwatch;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the playlist comes from the playlist manager's expansion rather than straight from
	 * the resource arrays. It decides whether onStop saves, whether onRestart reloads, and the max
	 * age used on load.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * Last text given to setTitleText, kept even when the title view is absent. Several handlers
	 * compare it with the no_track string to decide whether the title may be blanked or
	 * overwritten.
	 */
	private String statusText;
	/**
	 * isNewUrl treats a uri equal to this value as not new. In that case a live stream's lookup is
	 * skipped and an empty result is shown. It survives recreation through the instance state.
	 */
	volatile String lastBadHtml;
	int appNameRes = -1;
	/**
	 * With pendingTrackIndex, this carries a set-as request across the confirm dialog, the
	 * permission prompt and the settings screen. -1 means none, and every exit path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * One Toast is kept and reused by showToast, so a new notice replaces the text of the previous
	 * one.
	 */
	private Toast toast = null;
	
	/**
	 * Local broadcast hub. The three receiver fields are registered in onStart and unregistered
	 * and nulled in onStop, so the null checks in onStart register each one exactly once per
	 * start.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Null until the options menu exists, or when refresh was removed from it. Both spinner
	 * methods check it.
	 */
	private MenuItem refreshItem;
	
	/**
	 * View fields are looked up lazily on first use. onStop and playTrackAt clear titleView, and
	 * onStop also clears seekBar, so later calls look them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Both colors start as white with alpha 0xdf (223 of 255) until applyColorTheme replaces them
	 * from the toolbar theme.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. Most handlers check it
	 * before use.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop. onStart only binds when this and serviceBound are
	 * both false, which prevents a second bind during a pending one.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set by cacheConnection. The context-menu cache actions fall back to sending intents to
	 * AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheObserver cacheObserver;
	// Preference variables
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	// Track info
	private View trackInfoView;
	/**
	 * Track-info dialog content. showTrackInfo writes it, onPrepareDialog reads it, and the
	 * instance state carries it so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up. It is set before the progress dialog is shown, read
	 * in onPrepareDialog, cleared when a result or cancel arrives, and saved as a Parcelable.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	InfoTask metadataTask;
	/**
	 * True while the track-info dialog is up. Its OK button and cancel clear it, and on restore it
	 * forces the playlist load to use a max age of 0.
	 */
	boolean showingTrackInfo;
	// Cache
	private final Handler mainHandler = new Handler();
	/**
	 * Cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra, -1 for none. Either
	 * onServiceConnected or refreshPlaylistView consumes it once.
	 */
	private int autoPlayTrack = -1;
	// Rotation
	private int lastRotation = -1;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542680_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Evaluates to "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for an item. Example: title "Song", album "Live", artist "Band", no
	 * year gives "Song (Live, Band)". A shareable uri is then appended after a space, and the
	 * whole text is passed through the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				description = item.title;
				boolean haveAlbum = (item.album != null && item.album.length() > 0);
				boolean haveArtist = (item.artist != null && item.artist.length() > 0);
				boolean haveYear = (item.year != null && item.year.length() > 0);
				// Parentheses appear only when at least one of album, artist or year is non-empty.
				// Details keep that order and are separated by ", ".
				if (haveAlbum || haveArtist || haveYear) {
					// Append details in parentheses
					description += " (";
					if (haveAlbum) {
						description += item.album;
						if (haveArtist) {
							description += ", " + item.artist;
						}
						if (haveYear) {
							description += ", " + item.year;
						}
					} else if (haveArtist) {
						description += item.artist;
						if (haveYear) {
							description += ", " + item.year;
						}
					} else if (haveYear) {
						description += item.year;
					}
					description += ")";
				}
				// The uri is added only when the item reports it as shareable.
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				// With no title, the uri alone is the description. A null item leaves it empty.
				description = item.uri;
			}
		}
		// Every path, including an empty description, is wrapped in the listening_to format.
		description = getString(R.string.listening_to, description);
		return description;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// On a grant, each of the three set-as codes retries setAudioAs with the stored track
		// index. A denial falls through silently. Any other code goes to the superclass.
		switch (requestCode) {
			case RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Good -- try again
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Good -- try again
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Good -- try again
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared after every result, granted or not, so a later settings result
		// cannot replay it.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Second step of a set-as request, once write-settings access is settled. The code and index
	 * are stored first. If storage write permission is missing, either a rationale dialog or a
	 * direct request follows, and the answer arrives in onRequestPermissionsResult. If permission
	 * is already held, the code maps straight to a RingtoneManager type and the pending state is
	 * cleared.
	 */
	private void requestAudioAs(final int requestCode, final int index) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The platform asks for a rationale after an earlier denial. Here the request is only
			// made if the user presses OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dlg, final int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pending code as the request code, so
								// onRequestPermissionsResult maps it back to the same ringtone
								// type.
								ActivityCompat.requestPermissions(Audio542680.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
								break;
							// Cancel, any other button and a dismissal all drop the pending
							// request, so no stale index is used later.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dlg) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						dialogListener, cancelListener);
			} else {
				// No rationale is needed, so the permission is asked for directly with the
				// caller's code.
				ActivityCompat.requestPermissions(Audio542680.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already granted, so the type is applied at once. Unknown codes do
			// nothing.
			switch (requestCode) {
				case RINGTONE_REQUEST:
					setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_REQUEST:
					setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_REQUEST:
					setAudioAs(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromService(final long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.action.LOAD",
				null, this, Audio542680_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME", "Audio542680_playlist.json");
		loadIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by whichButton. Back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener dialogListener,
			final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder tempBuilder = new AlertDialog.Builder(this);
		tempBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service holds this playlist. Example: visible true while the service plays another
	 * playlist shows play.
	 */
	private void updatePlayPauseButtons(final boolean visible) {
		final boolean reallyPlaying = visible && isCurrentPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(reallyPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(reallyPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Refuses with a toast, in this order, when external storage is not mounted, there is no
	 * playlist, the index has no item, the item is a live stream, or a ringtone is asked for on a
	 * device without a phone radio. Otherwise it hands the item, the playlist's audio folder and
	 * the type to SetRingtoneService.
	 */
	private void setAudioAs(final int index, final int type) {
		if (isStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.sourceType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ((!hasCellular()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev842139.app984112.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev842139.app984112.SetRingtoneService.AUDIO_FOLDER",
								playlist.audioFolder);
						ringtoneIntent.putExtra("com.mivorio.dev842139.app984112.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Throws for any value other than the three RingtoneManager types. Callers derive the type
	 * from the three request codes, which map only to those.
	 */
	private String getRingtoneTypeName(final int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * First step of a set-as request when the app may not write system settings. The request is
	 * stored, and OK opens the system screen for this package with request code 50.
	 * onActivityResult then continues with requestAudioAs.
	 */
	private void requestWriteSettingsAccess(final int requestCode, final int index) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dlg, final int whichButton) {
				if (whichButton == DialogInterface.BUTTON_POSITIVE) {
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app984112"));
					startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_ACTIVITY);
				} else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dlg) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				dialogListener, cancelListener);
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so earlier versions are treated as
	 * writable.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * On return from the settings screen, a granted access resumes the stored request through
	 * requestAudioAs, which still checks storage permission. A refusal drops the request. The
	 * superclass sees every result.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST_ACTIVITY:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						requestAudioAs(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					// Didn't get permission
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE means none.
	 */
	@SuppressWarnings("deprecation")
	private boolean hasCellular() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Brings the service's playlist in line with a newly loaded playlist
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. When the service holds no
		// playlist yet, it takes the new one as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Compares against the playlist field, which both callers have just set to
				// newPlaylist. When they differ but the service's playlist is not the same
				// playlist at all, the method returns and leaves the service alone.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or no longer points at its current item, the
					// current item is looked up in the new list, first by item and then by uri.
					// Example: the service is on index 2, but its item now sits at 5 in the new
					// list, so index becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
					// An index of -1 or one past the end leaves the new playlist's current index
					// as loaded.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied from the service even when the two playlists are equal,
				// so the list shows what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			// Every path that reaches here replaces the service's playlist and resets its error
			// count.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Final step of a lookup. It clears the running task at once, then posts the dialog work to
	 * the UI thread handler, since results may come from background work. Artist, album and year
	 * are blanked, so the dialog shows only the title, stream statistics and the item's
	 * description.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		metadataTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(ProgressDialogId);
					String infoTitle;
					String infoText;
					// A null result, or the object returned by DownloadResult.empty() compared by
					// reference, shows just the item title with no statistics.
					if (result == null || result == DownloadResult.empty()) {
						infoTitle = item.title;
						infoText = "";
					} else {
						// Example: item title "Radio" and song title "Tune" give "Radio", a blank
						// line, then "Tune".
						final String endl = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							infoTitle = item.title + endl + endl + result.getSongTitle();
						} else {
							infoTitle = item.title;
						}
						// A streamStatus of 0 reads as offline, and any other value as online. The
						// listener, peak, max and bitrate lines follow, one per line.
						String statusString = getString(result.streamStatus == 0
							? R.string.metadata_status_offline
							: R.string.metadata_status_online);
						infoText = statusString + endl;
						infoText += getString(R.string.metadata_current_listeners, result.currentListeners,
							result.uniqueListeners) + endl;
						infoText += getString(R.string.metadata_peak_listeners, result.peakListeners) + endl;
						infoText += getString(R.string.metadata_max_listeners, result.maxListeners) + endl;
						infoText += getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoTitle = infoTitle;
					trackInfoShoutcast = infoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog for this id reads the fields set above, so they must be
					// assigned before this call.
					showDialog(TrackInfoDialogId);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/** The track-info callbacks' way in: shows the statistics found for the item. */
	void handleDownloadComplete(final AudioItem item, final DownloadResult result) {
		showTrackInfo(item, result);
	}

	/** Clears the running lookup, as the callbacks do before they fill the fields. */
	void resetTrackInfoState() {
		metadataTask = null;
		pendingTrackItem = null;
	}

	void prepareTrackInfo() {
		// Opens the next info dialog scrolled to the top.
		trackInfoScrollY = 0;
	}

	/** Nothing to refresh: showDialog fills the info views from the fields in onPrepareDialog. */
	void updateTrackInfoViews() {
	}

	/**
	 * Makes index current, hands the playlist to the service with autostart off, and sends the
	 * service's play action with that index. The item comes from the adapter, not the playlist,
	 * and nothing is sent when the adapter has no item there or no service is bound yet.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
					Audio542680.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev842139.app984112.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Forces setTitleText to look the title view up again.
				titleView = null;

				// When not yet bound, it binds with the play intent, and onServiceConnected
				// updates the controls. Otherwise the seek bar is refreshed now.
				if (! serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null 
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null url is never new. While lastBadHtml is null, any non-null url is new.
	 */
	private boolean isNewUrl(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stops the pause blink and forces the time visible, because the last tick may have left it
	 * invisible. It does nothing until the time view has been found.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Swaps the refresh item for a progress layout. Before the menu exists it only records the
	 * request, which onCreateOptionsMenu honours.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a later menu creation does not restart a spinner that is no
	 * longer wanted.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * On connect it takes the service from the binder, refreshes the seek bar, and starts the
	 * blink if the service is paused on this playlist. It then reconciles playlists and runs any
	 * pending auto-play once. The shuffle and repeat icons are refreshed because the service may
	 * now supply their fallback modes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
			final IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null) {
				if (isCurrentPlaying() && audioService.getState() 
						== AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// Check for refresh
			if (playlist != null && audioService != null) {
				final Playlist tempPlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist replaces ours, keeping
				// the service's copy and its position. An empty or missing one is given ours. A
				// different non-empty playlist is left untouched.
				if (tempPlaylist != null && tempPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(tempPlaylist)) {
						playlist = tempPlaylist;
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(tempPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				}
				// Check for auto-play
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Acts only on user drags. The service seeks only when it holds this playlist, but the time
	 * label follows the thumb whenever a service exists. The bar's max is set to the service
	 * duration, so progress uses the same units as getCurrentPosition.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (audioService != null) {
					if (isCurrentPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {			
		}
	};

	/**
	 * Quietly does nothing when the layout has no total-time view.
	 */
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Each run copies the service position to the bar and label, then reposts itself one second
	 * later only while the service is playing. A pause or stop ends the loop, and updateSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means none is known. The label then shows "0:00", and the
					// bar is given -1, which ProgressBar clamps to its minimum.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, MillisPerSecond);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, which makes the time
	 * blink while paused. The label is read at tick time, so a null view makes the tick do
	 * nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts false, so the first tick hides the label and sets the flag to true, and the next tick
	 * shows it again.
	 */
	private boolean blinkVisible = false;

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The shared cache file is opened before the per-activity file is merged into it and
			// deleted, so the merge has somewhere to go.
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.openCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio542680_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag and the observer. cacheService keeps its last value.
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Ignores every broadcast unless the service holds this playlist, so another screen's playback
	 * does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (! isCurrentPlaying()) {
				return;
			}
			if ("com.mivorio.dev842139.app984112.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra(
						"com.mivorio.dev842139.app984112.extra.STATE");
				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing.
				final AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped:
						// Stopped resets the bar and time. The title is blanked only when it is
						// not the no_track text, so that label survives a stop.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						// Playing goes through updateSeekBar, which restarts the one-second
						// progress loop.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows play and starts blinking the time.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							// Preparing shows the service's now-playing text and the pause button
							// at once, with the position reset to zero.
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// The list is refreshed after every state change so row indicators match the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev842139.app984112.broadcast.POSITION_CHANGED".equals(action)) {
				int currentPosition = 0;
				// Applied only when the seek bar exists. A missing extra reads as position 0.
				if (seekBar != null) {
					currentPosition = intent.getIntExtra(
							"com.mivorio.dev842139.app984112.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.mivorio.dev842139.app984112.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String currentText = intent.getStringExtra(
						"com.mivorio.dev842139.app984112.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track label. While the service is stopped, any other
				// text blanks the title unless the current title is already no_track. Example:
				// stopped, title "Song A", new text "Song B" gives an empty title.
				if (currentText == null || currentText.length() == 0) {
					currentText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						currentText = "";
					}
				}
				setTitleText(currentText);
			} else if ("com.mivorio.dev842139.app984112.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev842139.app984112.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev842139.app984112.extra.ERROR_MESSAGE");
				// An error message, when present, takes over the title line.
				if (errorMsg != null) {
					setTitleText(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Registered in onStart for the ringtone service's success and error actions.
			if ("com.mivorio.dev842139.app984112.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev842139.app984112.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist field is replaced. With a service present, only a
				// non-null service playlist that is a different playlist makes this false, because
				// && binds tighter than ||. A null service playlist counts as a match.
				boolean playlistMatch = true;
				// Check for same playlist
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistMatch = false;
				}
				// Modes are captured first so the saved preference, or the old playlist's modes,
				// carry over into the loaded playlist.
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				final Playlist.PlaylistShuffleMode shuffleMode = getEffectiveShuffleMode();
				// The loaded playlist is read from the manager's static current playlist, not from
				// the broadcast intent. A null leaves the screen unchanged.
				Playlist tempPlaylist = Audio542680_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// Writes the loaded playlist back through the manager so its file and status
					// stay current.
					savePlaylist();
					// A match means the service plays this playlist, so it gets the replaced
					// object with its error count reset.
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isCurrentPlaying() && audioService.getState()
								== AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist, so the list is rebuilt from the resource arrays. The
				// result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load, except there is no explicit save, because expandPlaylist
				// asked the manager to save after expanding.
				boolean playlistMatched = true;
				// Check for same playlist
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistMatched = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist tempPlaylist = Audio542680_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					if (playlistMatched) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner stops whether or not a playlist was obtained.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Saving is quiet
			} else if ("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// This local variable shadows the statusText field. valueOf throws for a status
				// name it does not know.
				String statusText = intent.getStringExtra(
						"com.mivorio.dev842139.app984112.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						// Only an expansion error stops the spinner. Other errors leave the screen
						// as is.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
	 * Background pass over the playlist that reconciles cache records with files on disk and with
	 * the service's playback. It returns a Boolean telling onPostExecute whether to redraw the
	 * list. The activity field must be assigned before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio542680 activity;

		@Override 
		protected final Object doInBackground(Object[] params) {
			boolean updateFlag = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags come from the cache preferences: whether to check files on disk, and
				// whether queued items may start downloading.
				boolean checkExisting = CachePreferences.verifyCachedFiles();
				boolean autoDownload = CachePreferences.autoDownloadQueued();
				// Update status icons from cache
				if (activity.audioService != null) {
					boolean currentMatches = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for the
					// current track, so trackMatch is false for every row.
					AudioItem currentTrack = currentMatches 
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// A cancel from onStop ends the loop between items and keeps what has been
						// done so far.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean trackMatch = item.isSame(currentTrack);
							if (activity.cacheService.isCached(uri)) {
								// Check item's playback state
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record flagged as downloaded stays cached only when its file
								// name is non-empty and the file exists under the cache path.
								// Otherwise it is marked uncached.
								if (cacheItem.downloaded) {
									boolean validFile = checkExisting && 
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(), cacheItem.fileName).exists();
									if (validFile == false) {
										activity.cacheService.setCached(uri, false);
										updateFlag = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = checkExisting && 
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(), cacheItem.fileName).exists();
									if (validFile) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateFlag = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only with auto-download on, and
								// only when the item is cacheable and not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Start the download
									if (item.isCacheable() && ! item.sourceType.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// Only the current track can be playing
									if (!currentMatches || !trackMatch) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updateFlag = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while it
							// plays, or PAUSED while paused. This sets the flag on every pass
							// while playing.
							if (currentMatches && trackMatch) {
								// Update current track's cache state
								if (activity.audioService.isPlaying()) {
									final CacheItem.CacheState playbackState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
									activity.cacheService.setStatus(uri, playbackState);
									updateFlag = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateFlag = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run, and playback states are left as
					// recorded.
					final int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isCached(uri)) {
								// Check item's playback state
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean validFile = checkExisting &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(), cacheItem.fileName).exists();
									// Update cache
									if (validFile == false) {
										activity.cacheService.setCached(uri, false);
										updateFlag = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validFile = checkExisting &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(), cacheItem.fileName).exists();
									if (validFile) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateFlag = true;
								}
							}
						}
					}
				}
			}
			return updateFlag;
		}

		@Override
		protected final void onPostExecute(Object param) {
			Boolean updateFlag = (Boolean)param;
			// onPostExecute only runs for a task that was not cancelled. The list is redrawn only
			// when some record changed.
			if (!isCancelled() && updateFlag) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	    @Override
	    protected final void onCancelled() {
	    }
	}

	// Start playback when item is clicked
	@Override
	public final void onItemClick(final int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position, and its group is the action. Only the info, set-as
	 * and share groups are added here, each behind its own preference flag.
	 */
	@Override
	public final void onItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				// Create context menu
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(ContextMenuGroupTrackInfo, position, 0, 
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Check if placing a call is possible
				if (ringtoneEnabled && hasCellular()) {
					menu.add(ContextMenuGroupRingtone, position, 0, 
						R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(ContextMenuGroupNotificationSound, position, 0, 
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(ContextMenuGroupAlarmSound, position, 0, 
						R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(ContextMenuGroupShare, position, 0,
						R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (itemId != -1) {
			final int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Each set-as action first settles write-settings access. If writing is allowed it
				// goes on to the storage permission step, otherwise to the settings screen, and
				// both paths store the index.
				case ContextMenuGroupRingtone:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestAudioAs(RINGTONE_REQUEST, itemId);
						} else {
							requestWriteSettingsAccess(RINGTONE_REQUEST, itemId);
						}
					}
					break;
				case ContextMenuGroupNotificationSound:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestAudioAs(NOTIFICATION_SOUND_REQUEST, itemId);
						} else {
							requestWriteSettingsAccess(NOTIFICATION_SOUND_REQUEST, itemId);
						}
					}
					break;
				case ContextMenuGroupAlarmSound:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestAudioAs(ALARM_SOUND_REQUEST, itemId);
						} else {
							requestWriteSettingsAccess(ALARM_SOUND_REQUEST, itemId);
						}
					}
					break;
				case ContextMenuGroupTrackInfo:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							// pendingTrackItem must be set before showDialog, because
							// onPrepareDialog for ProgressDialogId reads it to pick and start the
							// lookup.
							pendingTrackItem = item;
							showDialog(ProgressDialogId);
						}
					}
					break;
				case ContextMenuGroupShare:
					if (shareEnabled) {
						// Show share intent
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								String description = describeTrack(item);
								// Falls back to a line naming the app when the description is
								// empty.
								if (description.length() == 0) {
									description = getString(R.string.listening_to, 
											AppTitles.getAppName(this, appNameRes));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case ContextMenuGroupCacheAndPlay:
					// Download item to the cache, then play it
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (item.isCacheable()) {
								if (! item.sourceType.isLiveStream()) {
									// Each PendingIntent gets its own code from UniqueIds.
									// PendingIntent matching ignores extras, so sharing a code
									// could merge this play request with an earlier one that has
									// different extras.
									int requestCode = UniqueIds.next();

									Playlist autoPlaylist = playlist;
									String autoTitle = item.title;
									// Builds a deferred play request for AudioService that carries
									// the track index, playlist id, manager prefix, title, and a
									// nested PendingIntent that reloads the playlist file. The
									// cache service fires it once the download finishes.
									Intent playIntent = new Intent("com.mivorio.dev842139.app984112.audio.action.PLAY",
											null, Audio542680.this, AudioService.class);
									playIntent.putExtra("com.mivorio.dev842139.app984112.extra.TRACK_INDEX", itemId);
									playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYER_TYPE", 0);
									
									if (autoPlaylist != null) {
										playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYLIST_ID",
												autoPlaylist.id);
									}
									playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYLIST_MANAGER_PREFIX",
											Audio542680_PlaylistManager.getPackagePrefix());
									if (autoTitle != null && !autoTitle.isEmpty()) {
										playIntent.putExtra("com.mivorio.dev842139.app984112.extra.TITLE", autoTitle);
									}
									Intent loadPlaylistIntent = Audio542680_PlaylistManager.createLoadIntent(
											Audio542680.this, "Audio542680_playlist.json");

									PendingIntent loadIntent = PendingIntent.getService(Audio542680.this,
											UniqueIds.next(),
											loadPlaylistIntent, 0);
									playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYLIST_LOAD_INTENT",
											loadIntent);
									
									PendingIntent pending = PendingIntent.getService(Audio542680.this,
											requestCode,
											playIntent, 0);
									if (pending != null) {
										// Uses the bound cache service directly when available.
										// Otherwise the same request goes out as a DOWNLOAD intent
										// with autoplay on.
										if (cacheService != null) {
											cacheService.download(
												item.uri, false, true, pending);
										} else {
											// Pass item to cache service
											Intent cacheIntent = new Intent("com.mivorio.dev842139.app984112.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
											cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.FROM_URI", item.uri);
											cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.AUTOPLAY_INTENT", pending);
											startService(cacheIntent);
										}
										getAnalyticsEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				case ContextMenuGroupAddToCache:
					// Download item to the cache
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (item.isCacheable()) {
								if (! item.sourceType.isLiveStream()) {
									// Without a bound cache service, the download is requested by
									// intent with autoplay off.
									if (cacheService == null) {
										Intent cacheIntent = new Intent("com.mivorio.dev842139.app984112.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.AUTOPLAY", false);
										startService(cacheIntent);
									} else {
										cacheService.startDownload(item.uri);
									}
								}
							}
						}
					}
					break;
				case ContextMenuGroupRemoveFromCache:
					// Cancelling a download needs the bound cache service. Without it nothing
					// happens.
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case ContextMenuGroupDeleteCacheFile:
					// Delete item's cached file
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							// Deleting works either way: by intent when unbound, or by direct
							// call.
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev842139.app984112.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev842139.app984112.extra.FROM_URI", item.uri);
								startService(cacheIntent);
							} else {
								cacheService.delete(item.uri);
							}
						}
					}
					break;
				case ContextMenuGroupPlayTrack:
				case ContextMenuGroupResumeTrack:
					// Play and resume both go through playTrackAt with the row's index.
					playTrackAt(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case ContextMenuGroupPauseAt:
					// Pause at this position
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the row is the current track of the
						// playlist the service holds. For other rows the entry does nothing.
						boolean currentPlaying = 
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (currentPlaying) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio542680.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case ContextMenuGroupStopAt:
					// Stop at this position
					if (audioService != null && playlist != null) {
						boolean currentPlaying = 
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (currentPlaying) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio542680.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case ContextMenuGroupResetPlaybackAt:
					// Playback will start from beginning at next play
					if (audioService != null && playlist != null) {
						// For the current track the service seeks to 0 and the stored progress is
						// reset. For any other row, only the stored progress is reset, which needs
						// the cache service. The list is redrawn only when something changed.
						boolean changed = false;
						boolean currentPlaying = 
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (currentPlaying) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemKey(itemId), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(itemId), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Every handled group reports the selection as consumed, even when its checks let
			// nothing happen.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	private void setTitleText(final String newText) {
		// The text is stored first, so comparisons with statusText work even before the title view
		// exists.
		statusText = newText;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newText);
		}
	}

	private void showToast(final String message) {
		// Null or empty messages are ignored. Otherwise the shared Toast gets the new text and is
		// shown.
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

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Reads the row saved by saveListPosition from the activity's private preferences.
			// With nothing saved it scrolls to the top.
			final int firstIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row. When no row is fully visible (NO_POSITION) it
			// saves 0. Player state and current track are stored alongside, and commit writes
			// synchronously.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		// Save playlist state and last position
		Intent savePlaylistIntent = new Intent("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.action.SAVE",
				null, Audio542680.this, Audio542680_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME",
				"Audio542680_playlist.json");
		// The manager reads the playlist from its static slot, so the slot is set before the SAVE
		// intent, which carries only the file name.
		Audio542680_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void expandPlaylist() {
		// Send to playlist manager for expansion
		Intent expandIntent = new Intent("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio542680_PlaylistManager.class);
		// An empty playlist with this screen's name, modes and owner goes into the manager's slot.
		// The manager fills it from the four resource arrays in the intent and saves it
		// afterwards.
		Playlist.PlaylistBuilder tempBuilder = new Playlist.PlaylistBuilder(this);
		tempBuilder.name = "Audio542680/playlist_5";
		tempBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		tempBuilder.shuffleMode = getEffectiveShuffleMode();
		tempBuilder.repeatMode = getEffectiveRepeatMode();
		tempBuilder.ownerClassName = getClass().getName();
		Audio542680_PlaylistManager.setCurrentPlaylist(tempBuilder.build());
		expandIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio542680_track_files);
		expandIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio542680_track_titles);
		expandIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio542680_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio542680_track_types);
		expandIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.FILENAME",
				"Audio542680_playlist.json");
		expandIntent.putExtra("com.mivorio.dev842139.app984112.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
		startRefreshSpinner();
	}

	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		PlaylistAdapter adapter = null;
		// The adapter is created once and later only given the new playlist, so the scroll state
		// and listeners stay attached.
		if (playlistView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio542680);
			playlistView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Check for auto-play
		if (playlist != null && audioService != null) {
			// Auto-play happens only when the service is stopped, or paused on another playlist,
			// so current playback is not interrupted. Example: the service is playing this
			// playlist, so autoPlayTrack is dropped unplayed. Both flags are cleared either way.
			if (autoPlayTrack >= 0) {
				boolean currentMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentMatches)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
				boolean currentMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentMatches)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	private void updateSeekBar() {
		// The bar is looked up again on every call, since onStop nulls the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					// The max is set to the duration before the position is applied, so an older,
					// smaller max cannot clamp the new progress.
					seekBar.setMax(duration);
					// Initialize status text from the service if not set yet
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					// Update current time
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// The one-second progress loop is only started while playing, matching its own
					// repost rule.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, MillisPerSecond);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// When the service is absent or holds another playlist, the controls are disabled
				// and reset to no track, and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// OFF is the default when nothing is stored. valueOf throws if a stored name no longer
			// matches the enum. Null comes back only when no preferences object is available.
			String savedString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(savedString);
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, persists it, and
	 * shows the notice only when one is given. Menu choices pass null to stay silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String modeNotice) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (modeNotice != null && modeNotice.length() > 0) {
			showToast(modeNotice);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int swatchColor = activeColor;
			// ALL_TRACKS and ONE_TRACK end up tinted activeColor, and OFF and any other mode end
			// up inactiveColor, through the final color filter.
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					break;
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					swatchColor = inactiveColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					swatchColor = inactiveColor;
					break;
			}
			repeatIcon.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holds the repeat and shuffle modes. List position uses the
		// activity's own getPreferences file instead.
		return getSharedPreferences("com.mivorio.dev842139.app984112.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getEffectiveRepeatMode() {
		// The saved preference wins. The playlist, the service and then the defaults are consulted
		// only when no preferences object exists.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
		Playlist.PlaylistShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String savedString = prefs.getString("PLAYLIST_MODE", 
					Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
			// SEQUENTIAL is the default. As with repeat, an unknown stored name makes valueOf
			// throw.
			mode = Playlist.PlaylistShuffleMode.valueOf(savedString);
		}
		return mode;
	}

	private void setShuffleMode(final Playlist.PlaylistShuffleMode shuffleMode, final String modeNotice) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the local playlist right away. Turning it off only
			// changes the mode.
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null 
				? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's copy is reshuffled only when its order differs from ours or we have no
			// playlist. When both are the same object, the shuffle above already applies and is
			// not repeated.
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE
					&& (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (modeNotice != null && modeNotice.length() > 0) {
			showToast(modeNotice);
		}
	}

	private Playlist.PlaylistShuffleMode getEffectiveShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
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

	private void updateShuffleIcon(final Playlist.PlaylistShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int swatchColor = activeColor;
			// SHUFFLE keeps whatever drawable is set and is tinted activeColor. Every other mode
			// sets the plain shuffle drawable and the inactive tint.
			switch (shuffleMode) {
				case SHUFFLE:
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					swatchColor = inactiveColor;
					break;
			}
			shuffleButton.setColorFilter(swatchColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio542680_activity_title);
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			// A null inflation result hides the stub so no empty controls area remains.
			final View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Attach event handlers to playback controls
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
		playlistView = findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because its result is used without a null check.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppTitles.getAppNameId(this);
		}

		boolean restoringState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending or visible track-info dialog counts as restoring. The playlist then loads
			// with a max age of 0 below.
			restoringState = showingTrackInfo || pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent checkIntent = getIntent();
		if (checkIntent != null) {
			// A missing extra leaves auto-play off (-1).
			autoPlayTrack = checkIntent.getIntExtra("AutoPlayTrack", -1);
		}

		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its file and the answer
		// arrives by broadcast. Otherwise the playlist is built at once from the four resource
		// arrays and shown.
		if (! Audio542680_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542680_track_types,
					R.array.Audio542680_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load playlist
				loadPlaylistFromService(showingTrackInfo || restoringState 
						? 0 : DailyExpirationMillis);
			} else {
				Playlist.PlaylistBuilder tempBuilder = new Playlist.PlaylistBuilder(this);
				tempBuilder.name = "Audio542680/playlist_5";
				Playlist.PlaylistBuilder itemsBuilder = tempBuilder.setItems(this, R.array.Audio542680_track_files,
						R.array.Audio542680_track_titles,
						R.array.Audio542680_track_descriptions,
						R.array.Audio542680_track_types);
				itemsBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				itemsBuilder.shuffleMode = getEffectiveShuffleMode();
				itemsBuilder.repeatMode = getEffectiveRepeatMode();
				itemsBuilder.ownerClassName = getClass().getName();
				playlist = itemsBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy. With no saved state, the flags are recomputed here, and
			// a running expansion gets its spinner back.
			if (savedInstanceState == null) {
				// Activity was killed
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542680_track_types,
					R.array.Audio542680_track_files);
			}
			if (Audio542680_PlaylistManager.isExpanding(this)) {
				// Start refresh spinner
				startRefreshSpinner();
			}
		}

		// Override volume control behavior
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load content ad
		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
		// Check rotation status
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyColorTheme derive the colors from the toolbar theme.
		applyColorTheme(-1);
	}

	private void applyColorTheme(int activeSwatch) {
		// -1 means no swatch, so the text color of the toolbar_theme attribute is used when it
		// resolves. An int of -1 is also opaque white (0xFFFFFFFF), so white passed as a swatch
		// takes this theme path too.
		if (activeSwatch == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeSwatch = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				activeColor = activeSwatch;
			}
		} else {
			activeColor = activeSwatch;
		}
		// The inactive color defaults to the active one and is dimmed only when the theme
		// resolves. Shuffle and repeat get the inactive tint, and all other controls and labels
		// the active one.
		inactiveColor = activeColor;
		final int inactiveThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (inactiveThemeId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, inactiveThemeId), activeColor);
		}
		ImageView iconView = findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		final TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView controlView = findViewById(R.id.prev);
		if (controlView != null) {
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = findViewById(R.id.next);
		if (controlView != null) {
			controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = findViewById(R.id.indicator_shuffle);
		if (controlView != null) {
			controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = findViewById(R.id.indicator_repeat);
		if (controlView != null) {
			controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TrackInfoDialogId:
				// The managed dialog keeps this view. onPrepareDialog fills it, and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case ProgressDialogId:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cancelling the spinner cancels the running lookup and drops the dialog,
						// so the next request builds a fresh one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(ProgressDialogId);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TrackInfoDialogId) {
			// Each section is shown with its heading and divider only when its field is non-empty,
			// and hidden entirely otherwise. A missing title shows the track_has_no_title text.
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
						// Restore the saved scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text.
							// Scrolling before layout would have no content height to move
							// through.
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
		} else if (id == ProgressDialogId) {
			// Picks a lookup by item kind. A live stream gets a station-statistics task, unless
			// its url matches lastBadHtml, in which case an empty result is shown. An asset gets a
			// tag task on its asset file descriptor, and anything else a remote tag task on its
			// uri.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.sourceType.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingTrackItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoDownloadCallback(this, item));
						metadataTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoResultCallback tagCallback = new TrackInfoResultCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
					metadataTask = assetTask;
					try {
						String folder = playlist != null ? playlist.audioFolder : null;
						String path = item.assetPath(folder);
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new TrackInfoFallback(this, item));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(tagCallback);
				metadataTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}
			// Reached only with no pending item, for example when the dialog is shown again
			// without a request. A failure runnable is posted.
			if (mainHandler != null) {
				mainHandler.post(new TrackInfoFailure(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon, or removed when sharing is
		// off.
		if (shareItemEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when refreshNeeded. A spinner asked for before this point
		// starts now that the item is known.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and plays its current index, or 0 without a
			// playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				// Start playing
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
					Audio542680.this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev842139.app984112.extra.TRACK_INDEX", 
					playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio542680.this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			// Stop
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio542680.this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next drive the service only when it holds this playlist. Otherwise they
			// just move the local current index and redraw the list.
			if (isCurrentPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio542680.this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio542680.this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a notice for
			// each.
			if (getEffectiveShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDestroy(){
		// A lookup still running is cancelled so its result does not reach a destroyed activity.
		// The service reference is dropped.
		if (metadataTask != null) {
			// Cancel
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Shuffle choices leave handled false, so after changing the mode they also reach the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices act, and count as handled, only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// Share prefers the service's now-playing text plus a shareable uri when the
				// service is prepared. Otherwise it describes the playlist's current item, and if
				// the text is still empty it names the app.
				if (audioService != null && audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				// Show share intent
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppTitles.getAppName(this, appNameRes));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The position is saved first, so restoreListPosition returns to the same row when
				// the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio542680.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// Checks the radio item that matches the effective mode in each submenu. An
				// unmatched repeat mode checks "off".
				final boolean shuffleOff = getEffectiveShuffleMode() 
						== Playlist.PlaylistShuffleMode.SEQUENTIAL;
				final int itemId = shuffleOff
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem choiceItem = shuffleSubMenu.findItem(itemId);
				if (choiceItem != null) {
					choiceItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int itemId = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem choiceItem = repeatSubMenu.findItem(itemId);
				if (choiceItem != null) {
					choiceItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The visible row and player state are saved on every pause, so a later refresh or restart
		// can restore them.
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Check if this is a good time to refresh the playlist
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio542680_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Send to playlist manager for expansion
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromService(DailyExpirationMillis);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action only when neither bound nor binding. onServiceConnected then
		// finishes the setup.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			// Launch player
			Intent intent = new Intent("com.mivorio.dev842139.app984112.audio.action.START", null,
					Audio542680.this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app984112.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, matching onStop,
		// which unregisters it and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app984112.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app984112.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app984112.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app984112.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app984112.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev842139.app984112.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev842139.app984112.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev842139.app984112.Audio542680.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Update UI
		updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Check if the playlist needs to be saved
		if (playlistExpandable) {
			boolean inProgress = Audio542680_PlaylistManager.isSaving(this);
			if (! inProgress) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A pending bind is also unbound. Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregister all handlers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped and looked up again on the next start.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save application state
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows. Otherwise
		// nothing is written, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		// A swatch of -1 means none, so the controls background keeps its color. The text swatch
		// is always passed on to applyColorTheme.
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout controlLayout = findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyColorTheme(textSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Try loading ad again
		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// Retries loading the content ad into the same layout.
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void setContentView() {
		// The superclass calls this to set the layout, which must contain the stub, recycler and
		// control ids looked up in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

}
