/*
 * Shows one fixed audio playlist with on-screen transport controls, and drives a bound playback
 * service and a bound cache service that do the actual playing and downloading. The playlist is
 * either built at once from resource arrays, or loaded from a saved file and expanded by a
 * playlist manager service; the manager reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist handed to the playback service. Playback
 * commands go out as action intents through startService, and playback state comes back as local
 * broadcasts that AudioServiceReceiver uses to update the seek bar, title and play/pause buttons.
 * Service bindings and receivers are set up in onStart and released in onStop, and shuffle and
 * repeat modes are kept in a shared preferences file that outlives both. The context menu adds
 * setting a track as ringtone, notification or alarm sound behind the write-settings and storage
 * permissions, plus sharing, a track info dialog and cache actions.
 */
package com.obnenex.mcruanzinho;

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
import android.content.res.AssetFileDescriptor;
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

public class Audio408597 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Appended to PLAYLIST_ID, which is assigned to every playlist this activity builds, so
	 * changing it gives those playlists a different id.
	 */
	private static final String PLAYLIST_HASH = "848535_647135_408597"; // DO NOT CHANGE THIS!!
	/**
	 * Preference file holding the persisted shuffle and repeat modes under "PLAYLIST_MODE" and
	 * "REPEAT_MODE"; the list scroll position goes to the activity's own getPreferences file
	 * instead.
	 */
	public static final String PREFS_NAME = "com.obnenex.mcruanzinho.AudioActivity";
	protected static final String PLAYLIST_ID = "Audio408597/playlist_" + PLAYLIST_HASH;
	/**
	 * File name the playlist manager service is told to load from, save to and expand into.
	 */
	private static final String PLAYLIST_FILENAME = "Audio408597_playlist.json";

	/**
	 * Sent as the player type extra with the bind, play and download-and-play intents.
	 */
	protected static final int PLAYER_TYPE = 0;
	/**
	 * Id passed to showDialog for the track info dialog, built in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Id of the indeterminate progress dialog shown while track details are fetched;
	 * onPrepareDialog starts the fetch for it.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending sound assignment.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * These group ids also serve as permission request codes: setAsSound passes the group to
	 * requestPermissions, and onRequestPermissionsResult switches on the same values to pick the
	 * sound type.
	 */
	private static final int ACTION_GROUP_RINGTONE = 1;
	private static final int ACTION_GROUP_NOTIFICATION = 2;
	private static final int ACTION_GROUP_ALARM = 3;
	private static final int ACTION_GROUP_SHARE = 4;

	/**
	 * Shared by every instance of this activity and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean defaultFlag = true;

	/**
	 * Vertical scroll offset of the track info dialog's scroll view; read from the view in
	 * onSaveInstanceState and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * This and the following text fields hold what the track info dialog shows; showTrackInfo
	 * fills them and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null while the progress dialog is up, and saved as
	 * a parcelable so a recreated activity resumes the fetch.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Background task fetching track details; cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	InfoLoadTask infoTask;
	/**
	 * Details delivered by the asset or file task; showTrackInfo reads them once for artist, album
	 * and year and then clears the field.
	 */
	TrackDetails trackInfoDetails;
	/**
	 * Compared against a live stream's url by hasNewHtml; when equal, onPrepareDialog skips the
	 * stats fetch and shows empty stats. Restored from saved state.
	 */
	volatile String lastHtml;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once for the
	 * share fallback text.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Keys for the saved instance state bundle; the names must match between onSaveInstanceState
	 * and onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Key in the getPreferences file for the first fully visible row, written by savePosition and
	 * read by refreshList.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";

	/**
	 * Further saved-state keys for refresh-spinner, expandable-playlist and track info dialog
	 * state.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Sound type (an ACTION_GROUP value) and track position of a sound assignment waiting on a
	 * permission; -1 in either means nothing is pending, and onActivityResult resumes only when
	 * both are set.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionParam = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused so a quick series of mode messages replaces the text rather than queuing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint for enabled controls; the default is overwritten by applyToolbarColors from the theme
	 * or the toolbar swatch.
	 */
	private int activeTint = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; derived from activeTint
	 * in applyToolbarColors.
	 */
	private int inactiveTint = 0xdfffffff;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item; null before the options menu exists or when the refresh entry was
	 * removed, in which case startRefreshAction only records a pending start.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * starts the spinner then.
	 */
	private boolean pendingRefreshStart;
	/**
	 * Whether the refresh menu entry is kept; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be showing; cleared by its OK and cancel handlers
	 * and saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinding;
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection arrives, bindPending as soon as bindService is
	 * called; together they stop onStart binding twice and let onStop unbind even before the
	 * connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Gates for the context menu sound and share entries and the share menu item; all start true
	 * and nothing in this class changes them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Flipped by each blinker tick to flash the current time while paused.
	 */
	private boolean blinkState = false;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
	 * recreation and compared against the no_track string.
	 */
	private String statusText;

	/**
	 * Created on the main thread, so posted runnables run there; used to defer dialog changes.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio408597.CacheSyncTask cacheTask;
	View trackInfoView;

	/**
	 * True when the track list must be expanded by the playlist manager rather than built directly
	 * from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both the playlist and the service are ready; cleared in
	 * onCreate and after it fires.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	/**
	 * Rotation of the default display recorded in onCreate; -1 until known.
	 */
	private int displayRotation = -1;
	/**
	 * Track to auto-play from the launching intent's "AutoPlayTrack" extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the playback service once bound, then reconciles the service's playlist with this
	 * activity's and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service that may yield null, which is why the
			// uses below check audioService first.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation so the controls reflect whatever the service
			// is already doing.
			refreshControls();

			// A paused service playing this playlist resumes the flashing time display after the
			// activity returns.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			// If the service has no playlist it takes this one; if it has the same playlist, the
			// activity adopts the service's instance so the list shows the service's current
			// index; a different playlist in the service is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist loaded_playlist = audioService.getPlaylist();
				if (loaded_playlist == null || loaded_playlist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.autoStartIndex = 0;
					audioService.setContinuePlaying(false);
				}
				else
				{
					if (playlist.isSamePlaylist(loaded_playlist))
					{
						playlist = loaded_playlist;
						audioService.autoStartIndex = 0;
						audioService.setContinuePlaying(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(loaded_playlist);
						}
					}
				}

				// An explicit track from the launching intent wins over autoPlayPending; both are
				// cleared so auto-play runs once per launch.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons come from the persisted modes, not from the service's playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, points it at its current cache file and asks it to load and
	 * merge this activity's own cache file.
	 */
	private ServiceConnection cacheConnection
			= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoadAndMerge("Audio408597_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Clearing cacheBound and cacheBinding on disconnect leaves audioCacheService set, so
			// callers that test audioCacheService still use it.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each tick toggles the current-time view; resetBlink stops the timer and forces the view
	 * visible again so it never stays hidden.
	 */
	private BlinkTimer blinker
			= new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reposts itself every second only while the service is playing, so the loop ends on its own
	 * once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet, so the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000); // Post again in 1 second
					}
				}
			}
		}
	};

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called by the adapter when a row is tapped; negative positions (no row) are ignored.
	 */
	@Override
	public final void onTrackSelected(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row; each entry's item id is the row position, which is
	 * how onContextItemSelected knows which track was chosen.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 is the track info entry, handled by showing the progress dialog.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report telephony.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(ACTION_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(ACTION_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(ACTION_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(ACTION_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio408597_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returning from the system write-settings screen: if access was granted, the stored request
	 * continues through setAsSound, which may still need the storage permission; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionParam != -1)
				{
					setAsSound(pendingPermissionType, pendingPermissionParam);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionParam = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes taps on the transport controls by view id; most actions need the bound service and do
	 * nothing without it.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the service this activity's playlist and starts at the playlist's
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.autoStartIndex = 0;
					Intent serviceIntent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", PLAYER_TYPE);
					startService(serviceIntent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, previous is delegated to it;
				// otherwise only the local selection moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent =
							new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service advances when it plays this playlist,
				// otherwise only the selection moves, with MANUAL as the advance cause.
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceCause.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
				// each change.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id holds the row position set in onTrackContextMenu and the group id picks the
	 * action; any recognised group that reaches its break still ends at the return true after the
	 * switch, so the event is consumed even when nothing happened.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{

				// Sound actions need write-settings access first; with it they go to setAsSound,
				// which may still ask for storage permission, and without it the user is sent to
				// the system screen.
				case ACTION_GROUP_RINGTONE:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setAsSound(ACTION_GROUP_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(ACTION_GROUP_RINGTONE, position);
						}
						return true;
					}
					break;
				}

				case ACTION_GROUP_NOTIFICATION:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setAsSound(ACTION_GROUP_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettingsPermission(ACTION_GROUP_NOTIFICATION, position);
						}
						return true;
					}
					break;
				}

				case ACTION_GROUP_ALARM:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setAsSound(ACTION_GROUP_ALARM, position);
						}
						else
						{
							requestWriteSettingsPermission(ACTION_GROUP_ALARM, position);
						}
						return true;
					}
					break;
				}

				case ACTION_GROUP_SHARE:
				{
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// describeItem returns an empty string for an item with neither
								// title nor url, so the text falls back to "listening to" plus the
								// app name.
								String shareText = describeItem(audioItem);
								if (shareText.length() == 0)
								{
									String appName = AppInfo.getAppName(this, appNameId);
									shareText =
											getString(R.string.listening_to, appName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				}

				// Track info: the item is stored and the progress dialog shown; the fetch itself
				// starts in onPrepareDialog for that dialog.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// Download-and-play for cacheable, non-live items: a play intent carrying the
				// track index, playlist id and manager prefix is wrapped in a PendingIntent that
				// the cache service fires after downloading.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code from IdGenerator so the
							// system does not reuse an earlier one with matching intent data.
							int pendingIntentId = IdGenerator.nextId();
							String trackTitle = audioItem.title;
							Intent intent = new Intent("com.obnenex.mcruanzinho.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", position);
							intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", PLAYER_TYPE);
							if (playlist != null)
							{
								intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_MANAGER_PREFIX",
									Audio408597_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								intent.putExtra("com.obnenex.mcruanzinho.extra.TITLE", trackTitle);
							}
							// A second PendingIntent lets the receiver of the play intent reload
							// this activity's saved playlist file.
							Intent loadIntent = Audio408597_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent autoplayPendingIntent
									= PendingIntent.getService(this, pendingIntentId, intent, 0);
							if (autoplayPendingIntent != null)
							{
								// The download is requested through the bound cache service when
								// connected, else by starting that service with the same data as
								// extras.
								if (audioCacheService != null)
								{
									audioCacheService.requestDownload(
											audioItem.url, false, true, autoplayPendingIntent);
								}
								else
								{
									Intent serviceIntent =
											new Intent("com.obnenex.mcruanzinho.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
									serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY_INTENT",
											autoplayPendingIntent);
									startService(serviceIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Download only, for cacheable non-live items; uses the bound cache service when
				// connected, otherwise starts it with autoplay off.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable())
						{
							if (!audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.url);
									return true;
								}
								else
								{
									Intent serviceIntent =
											new Intent("com.obnenex.mcruanzinho.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
									serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", false);
									startService(serviceIntent);
									return true;
								}
							}
						}
					}
					break;
				}

				// Cancelling a download needs the bound cache service; without it the action does
				// nothing.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;
				}

				// Groups 14 and 15 both play the chosen track.
				case 14:
				case 15:
				{
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause acts only when the row is the current track of the playlist the service is
				// playing.
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								audioService.autoStartIndex = 0;
								audioService.setContinuePlaying(false);
								Intent serviceIntent =
										new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
								return true;
							}
						}
					}
					break;
				}
				// Stop follows the same rule as pause: only for the current track of the service's
				// playlist.
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								audioService.autoStartIndex = 0;
								audioService.setContinuePlaying(false);
								Intent serviceIntent =
										new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
								return true;
							}
						}
					}
					break;
				}
				// Restart: the current playing track is sought to 0 and its saved cache progress
				// reset; any other track only has its cache progress reset, which needs the cache
				// service; the list is redrawn when either happened.
				case 18:
				{
					boolean done = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
								// This is the item that is currently playing, so just restart
								// it at beginning.
								done = true;
								audioService.autoStartIndex = 0;
								audioService.setContinuePlaying(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUrl(position), 0);
								}
							}
						}
						if (!done)
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUrl(position), 0);
								done = true;
							}
						}
						if (done)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				// Deletes the track's cached copy through the bound cache service, or by starting
				// that service with a DELETE action.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.url);
								return true;
							}
							else
							{
								Intent serviceIntent =
										new Intent("com.obnenex.mcruanzinho.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
								startService(serviceIntent);
								return true;
							}
						}
					}
					break;
				}

				// Groups not handled here go to the superclass.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores saved state, and then either builds the playlist
	 * from resources or asks the playlist manager to load or expand it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio408597_activity_title);

		// The stub is replaced by the music controls layout; NO_ID makes the inflated view keep
		// its own id from that layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons switches
		// their visibility often.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The recycler view must exist in the layout; later code uses it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// Restoring the info dialog or a pending info fetch counts as restoring track info, which
		// changes the maximum age passed when loading the playlist file.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString(LAST_HTML);
			pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			pendingRefreshStart = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// -1 when the launching intent has no auto-play track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file (maximum
		// age one day, or 0 when restoring track info) and arrives later by broadcast; otherwise
		// the playlist is built from resources and shown at once.
		if (!Audio408597_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio408597_track_types, R.array.Audio408597_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMillisecs =
						(!showingTrackInfo && !restoringTrackInfo)
								? DateUtils.DAY_IN_MILLIS
								: 0L;
				loadPlaylistFile(maxAgeMillisecs);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				Playlist.PlaylistBuilder resourceBuilder =
						builder.fromResources(this,
								R.array.Audio408597_track_files,
								R.array.Audio408597_track_titles,
								R.array.Audio408597_track_descriptions,
								R.array.Audio408597_track_types);
				// The built playlist takes the persisted shuffle and repeat modes and this
				// activity's class name.
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already busy, for example after a rotation during a load; the
			// expandable flag is recomputed only on a fresh start, since saved state already holds
			// it, and an expansion in progress shows the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio408597_track_types, R.array.Audio408597_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio408597_PlaylistManager.isExpanding(this))
			{
				startRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Determine the current display rotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to derive the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Creates the two dialogs of this activity; onPrepareDialog fills them each time they are
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its rows and scroll view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Both OK and cancel clear the flag so a recreated
										// activity does not reopen the dialog.
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the wait cancels the running task and removes the dialog so the next
				// showDialog builds a fresh one; nothing happens when no task is running.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is always shown as an action with its icon, or removed when hidden; refresh is kept
	 * only for expandable playlists, and a spinner requested earlier is started now.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu options)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, options);

		if (shareVisible)
		{
			MenuItem item = options.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			options.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = options.findItem(R.id.refresh);
			if (pendingRefreshStart)
			{
				startRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			options.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, options, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch so its callback does not run after the activity is gone.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar and overflow menu; items left unhandled fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.share:
			{
				// Share text prefers the service's now-playing text plus a shareable url, e.g.
				// "Song A" with url U gives the listening_to string for "Song A" followed by a
				// space and U; otherwise the selected row is described, and finally the app name
				// is used.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					String appName = AppInfo.getAppName(this, appNameId);
					shareText = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// The shuffle entries leave handled false, so the superclass still receives the item
			// after the mode is set.
			case R.id.shuffle_mode_on:
			{
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// Repeat entries apply only when a playlist exists and are then reported handled.
			case R.id.repeat_mode_off:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// Refresh saves the scroll position, then starts an expansion that also shows the
			// spinner.
			case R.id.refresh:
			{
				handled = true;
				savePosition();
				expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			}

			default:
				handled = false;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		else
		{
			return handled;
		}
	}

	/**
	 * Saves the scroll position and current track every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		retainedInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// An empty title shows the track_has_no_title string instead.
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				{
					// Each optional row (heading, divider and text) is shown only when its field
					// has text and hidden entirely otherwise; the album, year, stream stats and
					// description rows repeat this pattern.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restore the scroll position once the text is laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved scroll offset is applied after the text has
								// been laid out; scrolling earlier would be clamped to the old
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Starts the fetch for the pending item: live streams fetch listener stats unless the
			// url matches lastHtml, assets are read through a file descriptor, and other items
			// through a file task on their url.
			if (pendingInfoItem != null)
			{
				final AudioItem item = pendingInfoItem;
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.url))
					{
						pendingInfoItem = item;
						StreamInfoTask.Callback callback = new StreamInfoTask.Callback()
						{
							@Override
							public void onStats(ListenerStats info)
							{
								infoTask = null;
								pendingInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showTrackInfo(item, info);
							}
						};
						// The task is kept in infoTask so cancelling the progress dialog or
						// destroying the activity can cancel it.
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.url});
					}
					else
					{
						showTrackInfo(item, ListenerStats.empty());
					}
				}
				else
				{
					pendingInfoItem = item;

					TrackDetailsCallback callback = new TrackDetailsCallback()
					{
						@Override
						public void onTrackDetails(TrackDetails info)
						{
							trackInfoDetails = info;
							showTrackInfo(item, null);
						}
					};
					// Asset paths are prefixed with the playlist folder when one is set, e.g.
					// folder "music" and url "a.mp3" give "music/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							String path = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor; the catch then shows the dialog without extra details.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
							{
								// Posted so the dialog switch happens after onPrepareDialog has
								// returned.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask fileTask = new FileInfoTask(callback);
						infoTask = fileTask;
						fileTask.execute(new String[]{item.url});
					}
				}
			}
			else
			{
				// With nothing pending the progress dialog is removed on the next main-thread turn
				// rather than during its own preparation.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
	 * menu opens.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem submenuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem submenuItem = repeatMenu.findItem(repeatId);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the action group chosen in setAsSound; on a grant the stored position is
	 * set as that sound type, and the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case ACTION_GROUP_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPermissionParam, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ACTION_GROUP_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPermissionParam, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ACTION_GROUP_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPermissionParam, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionParam = -1;
	}

	/**
	 * Coming back to an expandable playlist: an expanded status triggers a new expansion, and a
	 * saved status reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio408597_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final long kDefaultMaxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile(kDefaultMaxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated with a retained instance; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the info dialog and fetch state plus refresh and title state, reading the dialog's
	 * scroll offset live from its view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(LAST_HTML, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, pendingRefreshStart);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the playback service and registers the three local receivers; the guards keep a
	 * repeated onStart from binding or registering twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending is set before bindService so onStop can unbind even if the connection never
		// arrives.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent bind_intent = new Intent("com.obnenex.mcruanzinho.audio.action.START", null, this, AudioService.class);
			bind_intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(bind_intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obnenex.mcruanzinho.broadcast.STATE_CHANGED");
			filter.addAction("com.obnenex.mcruanzinho.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obnenex.mcruanzinho.broadcast.POSITION_CHANGED");
			filter.addAction("com.obnenex.mcruanzinho.broadcast.TRACK_CHANGED");
			filter.addAction("com.obnenex.mcruanzinho.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obnenex.mcruanzinho.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases the cache task, the service binding and the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio408597_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		resetBlink();
		// The cached title view and seek bar are dropped; setTrackTitle and refreshControls look
		// them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAction();
	}

	/**
	 * A header color of -1 means the swatch gave none, so the controls background is left
	 * unchanged and only the text tint is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int headerColor, int bodyTextColor)
	{
		if (headerColor != -1)
		{
			toolbarColor = headerColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * With textColor -1 the active tint comes from the toolbar theme's icon color, otherwise from
	 * textColor; the inactive tint is derived from the active one. Shuffle and repeat start
	 * inactive until their update methods run.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeTint = ThemeAttrs.getIconColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
			}
		}
		else
		{
			activeTint = textColor;
		}

		inactiveTint = activeTint;
		int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, toolbarTheme), activeTint);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(activeTint);
		}
	}

	/**
	 * True only for a non-null url that differs from lastHtml; null yields false.
	 */
	private boolean hasNewHtml(String html)
	{
		if (html != null)
		{
			return !html.equals(lastHtml);
		}
		return false;
	}

	/**
	 * Records the request, then checks the storage permission: with a rationale needed it asks via
	 * a confirm dialog, otherwise it requests directly using the type as the request code; with
	 * the permission already held it maps the group to a RingtoneManager type and clears the
	 * pending request.
	 */
	private void setAsSound(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionParam = position;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										String[] permissions = new String[]
												{Manifest.permission.WRITE_EXTERNAL_STORAGE};
										// The request code is the pending action group, which
										// onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(
												Audio408597.this, permissions, pendingPermissionType);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingPermissionType = -1;
										pendingPermissionParam = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionParam = -1;
							}
						});
			}
			else
			{
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, type);
			}
		}
		else
		{
			// The share group has no case here and only clears the pending request.
			switch (type)
			{
				case ACTION_GROUP_RINGTONE:
				{
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case ACTION_GROUP_NOTIFICATION:
				{
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ACTION_GROUP_ALARM:
				{
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionParam = -1;
		}
	}

	/**
	 * Asks the user first, then opens the system screen that grants write-settings access to this
	 * package; the answer arrives in onActivityResult, while declining or cancelling drops the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionParam = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obnenex.mcruanzinho"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionParam = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionParam = -1;
					}
				});
	}

	/**
	 * Asks the playlist manager to load the saved file no older than maxAgeMillisecs; the outcome
	 * arrives as a loaded or not-loaded broadcast.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs)
	{
		Intent serviceIntent =
				new Intent("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.action.LOAD",
						null, this, Audio408597_PlaylistManager.class);
		serviceIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}

	/**
	 * Hands the manager a playlist built with only the id, load mode, modes and class name, plus
	 * the resource arrays to expand from; the manager saves afterwards and reports with an
	 * expanded broadcast, and the spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent =
				new Intent("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Audio408597_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio408597_PlaylistManager.setPlaylist(builder.build());
		serviceIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio408597_track_files);
		serviceIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio408597_track_titles);
		serviceIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio408597_track_descriptions);
		serviceIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio408597_track_types);
		serviceIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAction();
	}

	/**
	 * Builds "title (artist, album, year)" leaving out absent parts, adds the url when shareable,
	 * and wraps it in listening_to; e.g. title "Blue", artist "X", year "1999" gives "Blue (X,
	 * 1999)". Without a title only the url is used, and with neither the result is empty.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String description = "";
		if (audioItem != null)
		{
			String titleText = audioItem.title;
			if (titleText != null && titleText.length() > 0)
			{
				String artistText = audioItem.artist;
				boolean hasArtistText = (artistText != null && artistText.length() > 0);
				String albumText = audioItem.album;
				boolean hasAlbumText = (albumText != null && albumText.length() > 0);
				String yearText = audioItem.year;
				boolean hasYearText = (yearText != null && yearText.length() > 0);
				if (hasArtistText || hasAlbumText || hasYearText)
				{
					titleText += " (";
					if (hasArtistText)
					{
						titleText += artistText;
						if (hasAlbumText)
						{
							titleText += ", " + albumText;
						}
						if (hasYearText)
						{
							titleText += ", " + yearText;
						}
					}
					else if (hasAlbumText)
					{
						titleText += albumText;
						if (hasYearText)
						{
							titleText += ", " + yearText;
						}
					}
					else if (hasYearText)
					{
						titleText += yearText;
					}
					titleText += ")";
				}
				if (!audioItem.hasShareableUri())
				{
					description = titleText;
				}
				else
				{
					if (titleText.length() > 0)
					{
						titleText += " ";
					}
					titleText += audioItem.url;
					description = titleText;
				}
			}
			else if (audioItem.url != null && audioItem.url.length() > 0)
			{
				description = audioItem.url;
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * The view is looked up on first use and cached; nothing is shown when the layout lacks it.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is set even without a view, so the text is still saved and compared later.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Selects the row, then, if the adapter has that item and the service is bound, gives the
	 * service the playlist and starts playback of that index; the title view is reset so the next
	 * refresh finds it again.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.autoStartIndex = 0;
			audioService.setContinuePlaying(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			// Without a live connection the play intent is also used to bind, and the connection
			// callback refreshes the controls.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshControls();
			}
		}
	}

	/**
	 * True when both sides exist and the service's playlist is the same playlist as this
	 * activity's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android 6.0 write-settings access needs no runtime grant, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canModify = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canModify = Settings.System.canWrite(this);
		}
		return canModify;
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws.
	 */
	private String getTypeLabel(int type)
	{
		int labelId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Reports telephony when the service is unavailable or the phone type is anything other than
	 * none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage and a valid row; live streams are refused, ringtones are
	 * refused on devices without telephony, and everything else is passed to SetRingtoneService
	 * with the item, folder and type.
	 */
	private void setItemAsSound(int position, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(
								this, getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
					else
					{
						Toast.makeText(
								this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.obnenex.mcruanzinho.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
	 * keeping the user's modes; a failed load starts an expansion; an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap because isSamePlaylist compares against the old
				// playlist; true when the service has no playlist or the same one.
				boolean playing
						= audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio408597_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The user's current modes are kept instead of whatever the loaded file
					// stored.
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Lets the new playlist select the track the service is playing before the
					// list is redrawn.
					syncLoadedPlaylist(Audio408597.this, playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.autoStartIndex = 0;
					}

					refreshControls();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing
						= audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio408597_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncLoadedPlaylist(Audio408597.this, playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.autoStartIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAction();
			}
			else if ("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String kStatusExtra = "com.obnenex.mcruanzinho.PlaylistManager.extra.STATUS";
				String statusName = intent.getStringExtra(kStatusExtra);
				if (statusName != null)
				{
					// The status extra must name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns playback service broadcasts into control updates; broadcasts are ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.obnenex.mcruanzinho.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.obnenex.mcruanzinho.extra.STATE");
				intent.getIntExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the new title and the pause button, stops any blinking and
					// resets the progress to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						// A stop clears the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						refreshControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					// Paused keeps the play button showing and flashes the current time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws the list so rows show the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.obnenex.mcruanzinho.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.obnenex.mcruanzinho.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.obnenex.mcruanzinho.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows no_track; a non-empty text is blanked while the service is
				// stopped and a title is already shown.
				String nowPlaying = intent.getStringExtra("com.obnenex.mcruanzinho.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.obnenex.mcruanzinho.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.obnenex.mcruanzinho.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.obnenex.mcruanzinho.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache entries with the files on disk and
	 * the service's playback; it returns whether any entry changed so onPostExecute can redraw the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio408597 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean dataChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean allowDownloads = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem
							= isPlayingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						// Checked before each item so cancelling the task ends the walk early.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.url;
							boolean itemIsPlaying = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(itemUrl))
							{
								CacheItem currentCacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								// A stale entry whose file is gone, or whose cache is unavailable,
								// loses its stale mark.
								if (currentCacheItem.stale)
								{
									if (!(cacheAvailable && activity.audioCacheService != null
											&& currentCacheItem.fileName != null
											&& currentCacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(currentCacheItem.fileName)).exists()))
									{
										activity.audioCacheService.setStale(itemUrl, false);
										dataChanged = true;
									}
								}
								else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAvailable && activity.audioCacheService != null
											&& currentCacheItem.fileName != null
											&& currentCacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(currentCacheItem.fileName)).exists())
									{
										activity.audioCacheService.setStale(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}

								CacheItem.CacheState itemState = currentCacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is cacheable and not live.
								if (allowDownloads && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable())
									{
										if (!item.type.isLiveStream())
										{
											activity.audioCacheService.download(item.url);
										}
									}
								}
								else if (itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING)
								{
									// An item marked as playing that the service is not playing is reset.
									if (!(isPlayingThisPlaylist && itemIsPlaying))
									{
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED while paused.
							if (isPlayingThisPlaylist && itemIsPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										dataChanged = true;
									}
									else
									{
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										dataChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.url;
							if (activity.audioCacheService.hasItem(itemUrl))
							{
								CacheItem currentCacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (currentCacheItem.stale)
								{
									if (!(cacheAvailable && activity.audioCacheService != null
											&& currentCacheItem.fileName != null
											&& currentCacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(currentCacheItem.fileName)).exists()))
									{
										activity.audioCacheService.setStale(itemUrl, false);
										dataChanged = true;
									}
								}
								else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAvailable && activity.audioCacheService != null
											&& currentCacheItem.fileName != null
											&& currentCacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(currentCacheItem.fileName)).exists())
									{
										activity.audioCacheService.setStale(itemUrl, true);
									}
									else
									{
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean dataChanged = (Boolean)obj;
			// A cancelled task or one that changed nothing leaves the list untouched.
			if (!isCancelled() && dataChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time or swaps in the current playlist, restores the saved
	 * scroll row, then runs any pending auto-play once the service is bound.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio408597));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on another
				// playlist, so it never interrupts playback already running.
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when playback was not started.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preference file shared by every instance, holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the persisted mode, SEQUENTIAL by default; the playlist and service fallbacks apply
	 * only when no preferences object is returned. A stored name must match a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
		{
			shuffleMode =
					Playlist.ShuffleMode.valueOf(prefs.getString(
							"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, OFF by default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			String repeatString =
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatString);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Looks the seek bar up again on every call. When the service is not playing this playlist the
	 * controls reset to an idle no_track state; otherwise they show duration, position and title
	 * and start the progress loop.
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it reads no_track, so
					// an error message or custom text stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					String total_time_str =
							duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(total_time_str);
					if (audioService.isPlaying())
					{
						// Starts the progressUpdater loop, which keeps reposting itself while
						// playback continues.
						seekBar.postDelayed(progressUpdater, 1000); // Post again in 1 second
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								// Only user drags seek, so setProgress calls from this class never
								// move playback.
								if (fromUser)
								{
									if (audioService != null)
									{
										if (isPlayingThisPlaylist())
										{
											audioService.seekTo(progress);
										}
										setCurrentTime(TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						});

				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * Finds the seek bar if needed and puts it and the time label back to zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Pause is visible only when playing is true and the service is playing this playlist; in
	 * every other case play is shown, so at most one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean shouldChangeButtons = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (shouldChangeButtons)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (shouldChangeButtons)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The timer is stopped only when the time view has been found, since nothing could be blinking
	 * otherwise.
	 */
	private void resetBlink()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows the progress layout in place of the refresh icon, or remembers the request until the
	 * menu exists.
	 */
	private void startRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pendingRefreshStart = false;
		}
		else
		{
			pendingRefreshStart = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any deferred start.
	 */
	private void stopRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		pendingRefreshStart = false;
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps the current icon with
	 * the active tint.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int tint;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				case SHUFFLE:
					tint = activeTint;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the inactive tint; ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain
	 * repeat icon, both with the active tint.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			int tint;
			switch (mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, persists it with a
	 * synchronous commit, and toasts only non-empty messages; the menu paths pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shuffling reorders the local playlist; the service's playlist is shuffled as well only when
	 * there is no local playlist or its order differs from the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.isSameOrderAs(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Creates the shared toast on first use and replaces its text on later calls.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The manager receives the playlist through a static setter before the save action starts; the
	 * saved broadcast that follows is ignored.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent =
				new Intent("com.obnenex.mcruanzinho.Audio408597.PlaylistManager.action.SAVE",
						null, this, Audio408597_PlaylistManager.class);
		serviceIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio408597_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The same listener receives both OK and Cancel, told apart by the which argument.
	 */
	private void showConfirmDialog(String question,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(question)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index.
	 */
	private void savePosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION)
		{
			position = 0;
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX, position);
				if (playlist != null)
				{
					editor.putString(PLAYER_STATE, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Makes the newly loaded playlist select the track the service is playing, copies the
	 * service's state into it, and hands it to the service; a service holding a different playlist
	 * is left alone.
	 */
	private static void syncLoadedPlaylist(Audio408597 activity, Playlist playlist)
	{
		if (activity.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isIdentical(activity.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}
					// Keep the track that the service is playing selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							activity.audioService.getCurrentItem()))
					{
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
							{
								index = playlist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = activity.audioService.getState();
			}
			// Also reached when the service had no playlist, giving the service this one.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.autoStartIndex = 0;
		}
	}

	/**
	 * Clears the fetch state, then on the main thread replaces the progress dialog with the info
	 * dialog filled from the item, any stream stats and any fetched details.
	 */
	private void showTrackInfo(final AudioItem itemInfo, final ListenerStats stats)
	{
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Set up values to display in the dialog.
					String shoutcastInfo = "";
					if (stats != null && stats != ListenerStats.empty())
					{
						String newline = System.getProperty("line.separator");
						if (stats.getTitle().length() > 0)
						{
							trackInfoTitle = itemInfo.title + newline
									+ newline + stats.getTitle();
						}
						else
						{
							trackInfoTitle = itemInfo.title;
						}

						// A non-zero stream status reads as online; the listener, peak, max and
						// bitrate lines follow, one per line.
						shoutcastInfo += (stats.streamStatus != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + newline;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_peak_listeners,
								stats.peakListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_max_listeners,
								stats.maxListeners) + newline;
						shoutcastInfo += getString(R.string.metadata_bitrate,
								stats.bitrate);
					}
					else
					{
						trackInfoTitle = itemInfo.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = trackInfoDetails != null ? trackInfoDetails.artist : "";
					trackInfoAlbum = trackInfoDetails != null ? trackInfoDetails.album : "";
					trackInfoYear = trackInfoDetails != null ? trackInfoDetails.year : "";
					// The details are consumed here, so a later item without details shows empty
					// artist, album and year.
					trackInfoDetails = null;
					trackInfoDescription = itemInfo.description;

					// A new dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(itemInfo.url);
				}
			});
		}
	}

}
