/*
 * Runs one audio playlist screen. It builds the playlist from resources or gets it from the
 * playlist manager, shows it in a RecyclerView, and sends play, pause, stop, seek, skip, shuffle
 * and repeat requests to AudioService. onStart binds AudioService and registers three local
 * broadcast receivers. onStop saves an expandable playlist, unbinds and unregisters, so service
 * callbacks and broadcasts only reach this screen between those two calls. Service broadcasts
 * (state, position, now-playing text, errors) and playlist-manager broadcasts (loaded, not loaded,
 * expanded, error) update the control bar and the list adapter, while row context menus lead to
 * the track info dialogs, cache actions, sharing and a permission chain that ends in
 * SetRingtoneService.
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

import com.obnenex.mcruanzinho.AudioService.PlaybackState;
import com.obnenex.mcruanzinho.CacheItem.CacheState;
import com.obnenex.mcruanzinho.Playlist.AdvanceCause;
import com.obnenex.mcruanzinho.Playlist.RepeatMode;
import com.obnenex.mcruanzinho.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons and acts as the adapter's item-click and context-menu
 * listener, so a tap on a row arrives in onTrackSelected and a long press builds its menu in
 * onTrackContextMenu.
 */
public class Audio408599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean flagEnabled = true;
    /**
     * Static, so all instances share it; isParentReachable asks it whether a parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last palette colour from onToolbarSwatchReady, also painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last put in the track title view by setTrackTitle and survives recreation
     * through BUNDLE_TEXT_STATUS. Several branches compare it with the no_track string to decide
     * whether a real title is showing and may be replaced or blanked.
     */
    private String statusText;
    /**
     * Assigned only in audioConnection once binding completes and nulled in onDestroy; clicks and
     * broadcasts can arrive before that, so every use checks for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheService stays null until cacheConnection delivers it; callers that need the cache
     * without it fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * In-process broadcast manager; all three receivers are registered on it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Cache synchronization in flight, cancelled and dropped in onStop so it cannot redraw the
     * list after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Resource id of the app name, resolved in onCreate while still -1 and used when share text
     * has nothing better to say.
     */
    int appNameId = -1;
    /**
     * Sound code (1 ringtone, 2 notification, 3 alarm) and track position carried across the
     * permission and settings round trips; -1 in either means nothing is pending.
     * onRequestPermissionsResult, onActivityResult and the dialog cancel paths reset both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // State bundle keys
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_FOR_ACTION = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_TEXT_STATUS = "StatusText";

    // Shared preference keys
    private static final String PREFS_NAME = "com.example.audioapp.AudioActivity";
    /**
     * Shuffle and repeat names live in the named file from getAudioPrefs, while the list index,
     * player state and current track keys go to the activity's own getPreferences file; the two
     * files are separate.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Tints for the controls. applyThemeColors replaces both from the toolbar theme or the
     * palette, and the shuffle and repeat icons take activeColor while their mode is on and
     * inactiveColor while off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True while the track info dialog should be visible; its OK button and cancel clear it, and
     * it is saved so a recreated activity knows the dialog was open and keeps its scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a lookup is under way. It is parcelled into
     * the state bundle, and showTrackInfo, a failed asset open or the progress dialog's cancel
     * clear it.
     */
    AudioItem trackInfoItem;
    InfoLoadTask trackInfoTask;
    /**
     * URL of the stream page that last failed; isNewHtml compares with it so that stream is not
     * fetched again, and it is kept in the state bundle.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Decides between asking the playlist manager to load or expand the playlist and building it
     * directly from resources, and whether onStop and onRestart touch the manager at all.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    private Playlist playlist;
    protected LinearLayoutManager trackLayoutManager;
    private CacheBinding cacheBinding;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Refresh action item, kept only when needRefreshAction; it is null until onCreateOptionsMenu
     * runs, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshMenuItem;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts it then. Kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * audioServiceBinding marks a bindService call still waiting for its connection and
     * audioServiceBound a finished one; onStart checks both so no second bind is issued, and
     * onStop unbinds if either is set.
     */
    private boolean audioServiceBound = false, audioServiceBinding = false;

    /**
     * Gates both which context-menu entries are added and whether a chosen entry acts; all start
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity on its main thread, so runnables posted from info task callbacks
     * run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    // Track index passed in the launching intent, or -1 when none was given.
    private int autoPlayTrack = -1;
    /**
     * Visibility the next blink tick gives the current-time view; flipped after each tick.
     */
    private boolean blinkState = false;

    // Screen rotation at creation time.
    private int displayRotation = -1;

    /**
     * On connect it redraws the controls, resumes blinking for a paused track, reconciles the
     * activity's playlist with the service's and then runs any requested autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from serviceRef.get(); the
            // checks below still allow audioService to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updatePlayerUi();
            // A paused track of this playlist restarts the blinking time indicator, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's instance, keeping its current index and state, and
            // rebinds the adapter to it. If the service has none or an empty one, this playlist is
            // pushed to it. A different non-empty service playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // autoStartIndex 0 and continue-playing false are also set in playTrack
                        // and in the context-menu pause and stop paths before the service is
                        // driven from here.
                        audioService.autoStartIndex = 0;
                        audioService.setContinuePlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.autoStartIndex = 0;
                    audioService.setContinuePlaying(false);
                }
                // Autoplay runs only after the playlists are reconciled so playTrack hands over
                // the right list; an index from the launching intent wins over playFirstPending,
                // and both are consumed so a later rebind does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Icons are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy nulls it.
            audioServiceBound = false;
        }
    };

    /**
     * On connect it names the cache service's current file and asks it to load and merge this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoadAndMerge("Audio408599_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService keeps its last reference; only the flag and cacheBinding are cleared.
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, the blink shown while
     * playback is paused; stopBlinking halts the timer and forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks do nothing until setCurrentTime has looked up and cached the view.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service while playing: position into the seek bar and time label, then reposts
     * itself on the seek bar one second later. It stops by itself once isPlaying is false, and
     * updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service reports no position; the label then shows 0:00 while
                    // the raw -1 still goes to setProgress.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // =============================
    // Nested classes
    // =============================

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives broadcasts from the audio service

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback started from another screen cannot change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.obnenex.mcruanzinho.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obnenex.mcruanzinho.extra.STATE");
                intent.getIntExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for a name that matches no PlaybackState.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // position before any POSITION_CHANGED arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                           seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlayerUi loads the new duration and restarts the one-second
                        // progressUpdater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        // Make sure the blinked current position indicator is visible
                        stopBlinking();
                        break;
                    }
                    // Stopped can arrive after onStop nulled seekBar, so the view is looked up
                    // again before it is reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked but the no_track placeholder stays. Example:
                        // statusText Song becomes an empty title, while statusText equal to
                        // no_track is left showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused keeps the position and starts blinking; as the last case it needs no
                    // break.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // Rows redraw on any state change so the playing or paused marker in the list
                // follows the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obnenex.mcruanzinho.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts write bar and label directly; a missing extra counts as 0.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.obnenex.mcruanzinho.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.obnenex.mcruanzinho.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.obnenex.mcruanzinho.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; when the service is stopped and a
                // real title is showing, the title is blanked instead, matching the Stopped
                // branch.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.obnenex.mcruanzinho.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.obnenex.mcruanzinho.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receives broadcasts from the ringtone service

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obnenex.mcruanzinho.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives broadcasts from the playlist manager

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void   onReceive(Context context, Intent intent) {
            // Loaded and expanded results both adopt the manager's current playlist; NOT_LOADED
            // falls back to expanding from resources, and an expanding error only stops the
            // refresh spinner.
            String action = intent.getAction();
            if ("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service was idle or
                // holding the old copy; only then is the new playlist forced onto the service
                // below.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Restore the repeat and shuffle modes from the previous one, if available
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static current playlist carries the load result; the stored repeat
                // and shuffle modes are copied onto it so a loaded file cannot override the user's
                // choice.
                Playlist currentPlaylist = Audio408599_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track into the new list
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist stores this playlist as the manager's current one and asks it
                    // to write the file again with the modes just applied.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        // Explicitly set the user playlist to current
                        audioService.setPlaylist(playlist);
                        audioService.autoStartIndex = 0;
                    }
                    updatePlayerUi();
                    // Blinking resumes if the adopted playlist is paused in the service.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so it is rebuilt from the resource arrays;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            } else if ("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving, since expandPlaylist
                // already asked the manager to save after expanding, and without redrawing the
                // player controls; the spinner stops even when no playlist came back.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Restore the repeat and shuffle modes from the previous one, if available
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio408599_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingPlaylist) {
                        // Explicitly set the user playlist to current
                        audioService.setPlaylist(playlist);
                        audioService.autoStartIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name, and valueOf throws for a name that matches
                // none; only ERROR_EXPANDING changes the UI.
                String statusString = intent.getStringExtra("com.example.musicplayer.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Synchronizes the cache item states with the playlist

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads its fields without a null
         * check. Those fields are read on the background thread while the UI thread may change
         * them.
         */
        Audio408599 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by any status or stale-mark change, so onPostExecute redraws the list only when
            // something moved.
            boolean listChanged = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // Both network checks are taken once per run rather than per item.
                boolean allowCaching = NetworkState.isCacheAvailable();
                boolean downloadQueued = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentTrack is AudioItem.empty(),
                    // and the current-item branches below also require isPlayingPlaylist.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked per item so onStop's cancel(true) ends a long list
                    // early; AsyncTask does not call onPostExecute after a cancel, so the partial
                    // result is dropped.
                    for (int i = 0; i < count; i++) {
                        // Exit the loop if the task is cancelled.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isItemCurrent = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                // A stale item whose file is gone, or whose cache is unavailable,
                                // loses its stale mark; one whose file still exists stays stale
                                // and nothing changes.
                                if (cacheItem.stale) {
                                    // If the cached file no longer exists, clear the stale mark.
                                    boolean isCached = allowCaching &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        activity.cacheService.setStale(itemUrl, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Downloaded items are marked stale if the file still exists,
                                    // otherwise their state is reset.
                                    boolean isCached = allowCaching &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    // Example: a DOWNLOADED item whose file exists becomes stale,
                                    // and one whose file was deleted goes back to NONE; either way
                                    // listChanged is set.
                                    if (isCached) {
                                        activity.cacheService.setStale(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                // Read from the CacheItem fetched before the updates above.
                                CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when the network allows it
                                // and the item is cacheable and not a live stream. Rows still
                                // marked PLAYING or STREAMING become STOPPED unless they are the
                                // current item of the playlist the service holds.
                                if (downloadQueued && cacheState == CacheState.QUEUED) {
                                    // Download queued items that are downloadable
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // Items marked as playing that are not the current track get stopped.
                                    if (!isPlayingPlaylist || !isItemCurrent) {
                                        activity.cacheService.setStatus(itemUrl, CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // If this item is current, set its status to PLAYING or STREAMING
                            // while it's playing, PAUSED while it is paused.
                            if (isPlayingPlaylist && isItemCurrent) {
                                // A service that is neither playing nor paused leaves the status
                                // as set above; this runs even for items without a cache entry.
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(itemUrl,
                                        (activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING));
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; playing markers stay
                    // untouched because the current track is unknown.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Exit the loop if the task is cancelled.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.stale) {
                                    // If the cached file no longer exists, clear the stale mark.
                                    boolean isCached = allowCaching &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        activity.cacheService.setStale(itemUrl, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Downloaded items are marked stale if the file still exists,
                                    // otherwise their state is reset.
                                    boolean isCached = allowCaching &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isCached) {
                                        activity.cacheService.setStale(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute(Object r) {
            Boolean listChanged = (Boolean)r;
            // Only an uncancelled run that changed something redraws the list.
            if (!isCancelled() && listChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // =============================
    // Overridden methods
    // =============================

    @Override
    public void     onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void     onClick(View v) {
        // Each control becomes a service intent; prev and next drive the service only while it
        // holds this playlist, otherwise they move the local cursor and redraw the list.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so it takes the
                    // service over from any other playlist; the index sent is the local current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.autoStartIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    i.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
                } else {
                    // Without this playlist in the service, previous only moves the highlighted
                    // track; nothing plays until play is pressed.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // is switched off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void     onTrackSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the track position as its item id and the action as its group id,
        // which onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, while the sound and share
                // entries depend only on a valid position and their flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony; hasPhoneService hides this entry on devices that report no
            // phone type.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; -1 marks a menu item that is not a track entry and
        // goes to the superclass.
        int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // onPrepareDialog reads trackInfoItem to start the lookup, so it must be
                        // set before showDialog.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    // With write-settings allowed, the storage permission is checked next in
                    // requestSetSound; otherwise the settings screen is requested first and
                    // onActivityResult resumes with the same code and position.
                    if (canWriteSettings()) {
                        requestSetSound(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                    break;
                }
                break;
            }
            case 2: { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                    break;
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                    break;
                }
                break;
            }
            case 4: { // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String trackInfo = describeTrack(audioItem);
                            // describeTrack returns an empty string when the item has neither
                            // title nor URL; the share then only names the app.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                break;
            }
            case 12: { // download track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Live streams and items that are not cacheable are skipped. The download goes
                    // through the bound cache service when there is one, otherwise through a
                    // DOWNLOAD intent with autoplay off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.obnenex.mcruanzinho.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 19: { // delete cached track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.obnenex.mcruanzinho.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: { // play or stream track
                // Both groups play the chosen position through playTrack.
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // pause track
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track, so another row's menu cannot stop playback.
                    boolean currentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id));
                    if (currentPlaylist) {
                        audioService.autoStartIndex = 0;
                        audioService.setContinuePlaying(false);
                        Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }
            case 17: { // stop track
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id));
                    if (currentPlaylist) {
                        audioService.autoStartIndex = 0;
                        audioService.setContinuePlaying(false);
                        Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            }
            case 18: { // rewind track to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and its cached progress resets;
                    // for any other track only the cached progress resets, which needs the cache
                    // service. The list redraws only when one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.autoStartIndex = 0;
                        audioService.setContinuePlaying(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 11: { // download and play track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // Separate ids from IdGenerator keep the two PendingIntents apart;
                        // PendingIntents whose intents match and whose request codes are equal
                        // resolve to the same one, because extras are not compared.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        // Intent that starts playback once the download has finished
                        Intent intent = new Intent("com.obnenex.mcruanzinho.audio.action.PLAY", null,
                                this, AudioService.class);
                        // The PLAY intent names the track index, playlist id, manager prefix and
                        // title, plus a pending load intent for the saved playlist file, so the
                        // service can rebuild and start the right track.
                        intent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", id);
                        intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio408599_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.obnenex.mcruanzinho.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio408599_PlaylistManager.createLoadIntent(this, "Audio408599_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0);
                        intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        // Without a PendingIntent nothing is downloaded and the user gets an error
                        // toast.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // requestDownload receives the PendingIntent directly; without the bound
                        // service the same PendingIntent rides on a DOWNLOAD intent with AUTOPLAY
                        // set.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.url, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.obnenex.mcruanzinho.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", true);
                            intent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group, including one whose flag is off, reports the item as consumed.
        return true;
    }

    /**
     * Sets up views and listeners, restores per-instance state, then either asks the playlist
     * manager to load or expand the playlist or builds it directly from resources. Binding to the
     * service waits for onStart.
     */
    @Override
    public void onCreate(Bundle state) 
    {
        super.onCreate(state);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio408599_activity_title);

        // The control bar comes from a ViewStub; if inflation yields nothing the stub is hidden.
        ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if (inflatedView == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other controls only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the list; setHasFixedSize tells RecyclerView that adapter
        // changes do not alter its own size.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when a track info lookup was in flight at save time, which sets the playlist load's
        // max age to 0 below.
        boolean restoringTrackInfo = false;
        if (state != null) {
            showingTrackInfo = state.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = state.getString(BUNDLE_LAST_BAD_HTML);
            // A non-null parcel means a lookup was under way when state was saved.
            trackInfoItem = state.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = state.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = state.getString(BUNDLE_TEXT_STATUS);
            // The saved title is shown at once so the bar is not blank before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean(BUNDLE_START_PROGRESS_FOR_ACTION);
            // Restore needRefreshAction
            needRefreshAction = state.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            // Restore the flag whether the playlist is expandable or not
            playlistExpandable = state.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The index from the launching intent is consumed by onServiceConnected or
            // refreshList, whichever first has both a playlist and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // No new request is sent while the manager is already loading or expanding; the receiver
        // picks up that result instead.
        if (!Audio408599_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio408599_track_types,
                R.array.Audio408599_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age sent is one day, or 0 when the track info dialog is showing or being
                // restored; the manager decides what the value means.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0));
            } else {
                // A non-expandable playlist is built at once from the resource arrays with the
                // stored modes and this class name, then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio408599/playlist_848535_647135_408599";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio408599_track_files,
                        R.array.Audio408599_track_titles, R.array.Audio408599_track_descriptions,
                        R.array.Audio408599_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // With a request already in flight, expandability is recomputed only on a fresh start;
            // a recreated activity took it from the bundle.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio408599_track_types,
                        R.array.Audio408599_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets its spinner back; PLAYLIST_EXPANDED or an expanding
            // error stops it.
            if (Audio408599_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon colour from the toolbar theme; the palette
        // colour arrives later through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the info dialog wraps a layout kept in trackInfoView for onPrepareDialog to
     * fill, and both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog	onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void	onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so the next
                // showDialog creates it fresh; with no running task, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Refresh stays only for expandable playlists; its item is kept so the spinner can be
     * attached, and a spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefreshAction is already known here because onCreate runs before the menu is built.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any info lookup so it cannot post a dialog into a destroyed activity, then drops the
     * service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not marked handled go to the superclass; the shuffle items leave handled false, so
     * after the mode changes the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh stores the scroll position and state first, then re-expands from
                // resources, which also shows the spinner.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // With a service track, the text is listening_to around the now-playing text, then
                // a space and the URL if the item is shareable. Example: now-playing Song with a
                // shareable item gives the listening_to phrase for Song, a space, then its URL.
                // Otherwise the local current item is described.
                String extraText = "";
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 &&
                            !trackInfo.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackInfo);
                        extraText += trackInfo;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText = extraText + audioItem.url;
                    }
                } else {
                    // -1 means no local current track; describeTrack also copes with a null item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfo = describeTrack(playlist.getCurrentItem());
                        if (trackInfo.length() > 0) {
                            extraText += trackInfo;
                        }
                    }
                }
                // Last resort: the share names only the app.
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Scroll position and state are saved on every pause so refreshList can scroll back after
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filled only while showingTrackInfo. Each section hides its heading, divider line and
        // text together when its value is empty, while an empty title shows track_has_no_title
        // instead.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View headingLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    headingLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    headingLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // text; trackInfoScrollY comes from the bundle or is reset to 0 by
                            // showTrackInfo.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a lookup by item kind: live streams fetch stream stats, assets read through an
            // asset file descriptor, other items go through FileInfoTask. Each task gets a
            // callback built from this activity and the item, and trackInfoTask keeps it so a
            // cancel can stop it.
            AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the network fetch and shows the dialog with
                    // empty stats.
                    if (isNewHtml(trackItem.url)) {
                        trackInfoItem = trackItem;
                        Audio408599StreamInfoCallback infoListener = new Audio408599StreamInfoCallback(this, trackItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackItem.url });
                    } else {
                        // The stream page could not be parsed before, so show the dialog without stream stats
                        showTrackInfo(trackItem, ListenerStats.empty());
                    }
                } else {
                    trackInfoItem = trackItem;
                    Audio408599TrackDetailsCallback infoListener = new Audio408599TrackDetailsCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = trackItem.url;
                            // Asset paths are relative to the playlist folder when it is set.
                            // Example: folder music and url a.mp3 open music/a.mp3.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            AssetFileDescriptor[] fds = new AssetFileDescriptor[1];
                            fds[0] = fd;
                            assetInfoTask.execute(fds);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            // A missing asset clears the lookup state and shows info without file
                            // details; posting lets onPrepareDialog return before the dialogs are
                            // swapped.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio408599TrackInfoWithoutDetails(this, trackItem));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[] { trackItem.url });
                    }
                }
            } else {
                // With no item to look up, the failure runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio408599TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made through the toolbar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = subMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound codes from requestSetSound. On grant the sound is set
     * for the pending track; on denial nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                } else {
                    // nothing to do
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // nothing to do
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                } else {
                    // nothing to do
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending fields are cleared for every code, including ones passed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return an expandable playlist is refreshed: EXPANDED status re-expands, SAVED reloads
     * with a one-day max age, and other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus managerStatus = Audio408599_PlaylistManager.getStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a retained instance during a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what is needed to rebuild the info dialog, the refresh state and the title; the
     * scroll offset is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Save whether the refresh animation should start once the action is ready
        outState.putBoolean(BUNDLE_START_PROGRESS_FOR_ACTION, startProgressWhenReady);
        // Save whether the refresh action is available to the user
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        // Save whether the playlist is expandable
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // Save the status text
        outState.putString(BUNDLE_TEXT_STATUS, statusText);
    }

    /**
     * Binds the service unless bound or binding, and registers each local receiver that is not
     * already registered; the filters list the actions each receiver handles.
     */
    @Override
    protected void onStart() 
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows
        // asynchronously.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.obnenex.mcruanzinho.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obnenex.mcruanzinho.broadcast.STATE_CHANGED");
            filter.addAction("com.obnenex.mcruanzinho.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obnenex.mcruanzinho.broadcast.POSITION_CHANGED");
            filter.addAction("com.obnenex.mcruanzinho.broadcast.TRACK_CHANGED");
            filter.addAction("com.obnenex.mcruanzinho.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obnenex.mcruanzinho.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the idle no_track state.
        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves the playlist, cancels cache sync, unbinds, unregisters receivers, then
     * stops blinking and the spinner.
     */
    @Override
    protected void onStop() 
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio408599_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache synchronization task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a bind is pending also withdraws that request.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        // Cached title and seek bar views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void	onUserLeaveHint() {
    }

    /**
     * -1 means no palette colour: the controls background keeps its colour and only the tints are
     * reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteStandardColor, int paletteTextColor) {
        if (paletteStandardColor != -1) {
            toolbarColor = paletteStandardColor;
            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(paletteTextColor);
    }

    /**
     * Code 50 is the write-settings screen from requestWriteSettings; its result code is ignored
     * and canWriteSettings is asked instead. If allowed, the pending sound request continues;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestSetSound(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio408599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getAnalyticsEvent() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE gives false; a missing manager counts as a
     * phone. Example: a device with PHONE_TYPE_NONE hides the ringtone entry and setSoundForItem
     * refuses ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager teleMan =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (teleMan == null || teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFeedAge)
    {
        Intent playlistIntent = new Intent("com.example.musicplayer.Audio408599.PlaylistManager.action.LOAD", null,
            this, Audio408599_PlaylistManager.class);
        playlistIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", "Audio408599_playlist.json");
        playlistIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFeedAge);
        startService(playlistIntent);
    }

    /**
     * The manager builds the playlist from the resource arrays and answers with PLAYLIST_EXPANDED
     * or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.example.musicplayer.Audio408599.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio408599_PlaylistManager.class);
        // Set the playlist manager's static playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio408599/playlist_848535_647135_408599";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // Before the request, a playlist built only from this screen's id, modes and class name is
        // stored as the manager's current playlist.
        Audio408599_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio408599_track_files);
        playlistIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio408599_track_titles);
        playlistIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio408599_track_descriptions);
        playlistIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio408599_track_types);
        playlistIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", "Audio408599_playlist.json");
        // The manager is told to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not save.
        playlistIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist; with no service playlist the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list is not identical to this activity's, the new list is
                // used only if isSamePlaylist matches it, and the service's current track is then
                // located in the new list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise indexOf and then indexOfUrl are tried. Example: service
                    // index 3 whose item equals the current item stays 3; otherwise a track not
                    // found gives -1.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // Find the track's position in the new playlist
                            currentTrack = newPlaylist.indexOf(serviceTrack);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(serviceTrack.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // If it's found, set it as current track
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        // isValidIndex skips the -1 left when no track was found, so the new list
                        // keeps its own index.
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Update the user playlist's status to match that of the service
                newPlaylist.playerState = audioService.getState();
            }
            // Unless returned early above, the service always ends up with the new playlist and
            // autoStartIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.autoStartIndex = 0;
        }
    }

    /**
     * Creates the adapter on the first call or rebinds it, scrolls back to the saved row, then
     * runs pending autoplay when playlist and service are both present.
     */
    private void refreshList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(
                new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio408599));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the index that savePlaybackState wrote to the activity preferences; 0 when there
        // is none.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.trackLayoutManager != null) {
                this.trackLayoutManager.scrollToPosition(currentIndex);
            }
        }
        // Autoplay starts playback only when the service is stopped, or paused on a different
        // playlist, so ongoing playback of this list is not restarted; the request is consumed
        // either way.
        if (this.playlist != null && this.audioService != null) {
            boolean isPlayingPlaylist = false;
            if (autoPlayTrack >= 0) {
                isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    private void setTotalTime(String trackTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(trackTime);
        }
    }

    private void setCurrentTime(String trackTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(trackTime);
        }
    }

    /**
     * Moves the local cursor, then asks the service to play that index. Nothing is sent when the
     * adapter, the item or the service is missing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = trackList.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = ((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.autoStartIndex = 0;
            audioService.setContinuePlaying(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            i.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // If not bound yet, the play intent also binds and onServiceConnected redraws the
            // controls; when bound they redraw now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Named file shared by the shuffle and repeat settings; unlike getPreferences it is not tied
     * to this activity's class.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL, and valueOf throws IllegalArgumentException
            // for a stored name that matches no constant. The playlist and service fallbacks are
            // only reached when the preferences object is null.
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in inactiveColor; SHUFFLE keeps the current icon and
     * only tints it with activeColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }
            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS keeps the plain icon but, like ONE_TRACK,
     * ends tinted with activeColor, which tells it apart from OFF.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            int iconId = R.drawable.ic_repeat_black_24dp;
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF: {
                    iconId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    iconId = R.drawable.ic_repeat_black_24dp;
                    color = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    indicatorImage.setColorFilter(color);
                    color = activeColor;
                    break;
                }
                default: {
                    iconId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    break;
                }
            }
            indicatorImage.setImageDrawable(getResources().getDrawable(iconId));
            indicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and the service playlists, reshuffling on SHUFFLE, then
     * redraws the icon, stores the mode and shows the toast when given one.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local list is shuffled first so the check below compares the service list with
            // its new order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no local list or isSameOrderAs
                // reports a different order; a service list already in the local order is not
                // shuffled a second time.
                boolean shuffleServicePlaylist =
                    (playlist != null ? !servicePlaylist.isSameOrderAs(playlist) : true);
                if (shuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat is set on the service itself and on the local playlist, then icon, preference and
     * toast follow as for shuffle.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_REPEAT_MODE, repeatMode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * False for a null URL or for the URL that failed last time.
     */
    private boolean isNewHtml(String url) {
        return url != null &&
            !url.equals(lastBadHtml);
    }

    /**
     * Called from the info callbacks; clears the lookup state at once and posts the dialog swap:
     * progress dialog removed, fields filled, scroll reset to the top, info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    // Fills the track info fields from the item and, for streams, the listener statistics.
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // Stats count only when non-null and not the object returned by ListenerStats.empty(),
        // compared by reference. A stream title is appended after two line separators; example:
        // item title Radio and stream title Live give Radio, a blank line, then Live.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + stats.getTitle() : item.title;
            // Lists stream status (online when streamStatus is non-zero), current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = getString(stats.streamStatus != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator
                + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
                + lineSeparator
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
                + lineSeparator
                + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
                + lineSeparator
                + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections;
        // only title, stats and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Puts the progress view on the refresh item; without the item yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Also cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none, plus the local playlist's player state
     * and current index, in the activity preferences.
     */
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches; most
     * control updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null
            && this.playlist != null
            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * statusText updates even without a view, so the text is still saved and shown later.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Applies the given text color to the player controls; -1 takes it from the toolbar theme.
    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's icon colour; if the theme attribute resolves to 0,
        // activeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttrs.getIconColor(ThemeAttrs.obtainTheme(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor is derived from activeColor through the theme, or equals it when there is
        // no theme.
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, themeId), activeColor);
        }
        // Play, pause, skip buttons and both time labels take activeColor; shuffle and repeat
        // start in inactiveColor until their update methods retint them.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * When the service holds this playlist, enables the seek bar, sets its max to the duration,
     * shows title, position and total time, starts polling while playing and attaches the seek
     * listener; otherwise resets everything to the idle no_track state.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the field; without a seek bar in the
        // layout nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is known or it
                    // shows no_track, so a title or error set earlier stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        setTotalTime(TimeFormatter.format(trackLength));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is in the service; the time
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraws the list so no row keeps a playing marker.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist; otherwise play is
        // visible and pause gone.
        boolean changeVisibility = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (changeVisibility) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (changeVisibility) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only once the current-time view is known, and leaves it visible whichever blink phase
     * it was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.example.musicplayer.Audio408599.PlaylistManager.action.SAVE", null,
            this, Audio408599_PlaylistManager.class);
        playlistIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", "Audio408599_playlist.json");
        // The manager saves its static current playlist, so the local one is placed there before
        // the SAVE intent goes out.
        Audio408599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Before API level 23 there is no runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = android.provider.Settings.System.canWrite(this);
        } else {
            // Writing settings needs no runtime grant before Android M.
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Last step of the sound chain; each check that fails shows a toast instead of starting the
     * service.
     */
    private void setSoundForItem(int trackIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        // Storage must be mounted; the toast otherwise names the sound type through
        // getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                // Find the selected item.
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot become a sound; the toast names the sound type.
                    boolean isRemoteLiveFile = item.type.isLiveStream();
                    if (isRemoteLiveFile) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones need telephony; notification and alarm sounds can still
                        // be set on such devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Create the service intent
                        Intent i = new Intent(this, SetRingtoneService.class);
                        // Add the selected item and its folder
                        i.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        // Add the type of sound (ringtone, alarm or notification)
                        i.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_TYPE", soundType);
                        // Launch the service
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request, then asks for confirmation; OK opens the write-settings screen
     * for this package with request code 50, any other button or cancel drops the pending request.
     */
    private void requestWriteSettings(int soundCode, int trackIndex) {
        pendingPermissionRequest = soundCode;
        pendingPermissionItem = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int buttonClicked) {
                    switch (buttonClicked) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app
                            // whose toggle the screen shows.
                            intent.setData(Uri.parse("package:com.obnenex.mcruanzinho"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            // cancel.
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // cancel.
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = (new AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Records code and track, then requests WRITE_EXTERNAL_STORAGE if it is missing, first showing
     * an explanation when the system says one is due. The sound code doubles as the permission
     * request code, which onRequestPermissionsResult maps back.
     */
    private void requestSetSound(int soundCode, int trackIndex) {
        pendingPermissionRequest = soundCode;
        pendingPermissionItem = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Explain the request first if the permission was denied before
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int buttonClicked) {
                            switch (buttonClicked) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses the stored pendingPermissionRequest as request code, so
                                    // a cancel in between would send -1.
                                    ActivityCompat.requestPermissions(Audio408599.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                }
                                default:
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // cancel.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // cancel.
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundCode);
            }
        } else {
            // Already granted: codes 1, 2 and 3 map to ringtone, notification and alarm, any other
            // code sets nothing, and the pending fields are cleared.
            switch (soundCode) {
                case 1: {
                    setSoundForItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSoundForItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSoundForItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Turns a RingtoneManager type into its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                typeId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(typeId);
    }

    /**
     * Builds share text from the title, then album, artist and year in brackets, comma-separated
     * and in that order when present, then the URL when shareable. Example: title Song and artist
     * Band with no album or year give Song (Band).
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        String title;
        if (item != null && (title = item.title) != null && title.length() > 0) {
            String albumName = item.album,
                artistName = item.artist,
                year = item.year;
            boolean hasAlbum = (albumName != null && albumName.length() > 0),
                hasArtist = (artistName != null && artistName.length() > 0),
                hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                trackText = title + " (";
                if (hasAlbum) {
                    trackText += albumName;
                    if (hasArtist) {
                        trackText += ", " + artistName;
                    }
                    if (hasYear) {
                        trackText += ", " + year;
                    }
                } else if (hasArtist) {
                    trackText += artistName;
                    if (hasYear) {
                        trackText += ", " + year;
                    }
                } else if (hasYear) {
                    trackText += year;
                }
                trackText += ")";
            } else {
                trackText = title;
            }
            // A shareable URL is appended after a space.
            if (item.hasShareableUri()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += item.url;
            }
        } else {
            // Without a title the bare URL is used, shareable or not.
            if (item != null
                    && (title = item.url) != null && title.length() > 0) {
                trackText = item.url;
            }
        }
        // The text is wrapped in listening_to; callers treat the empty result as the cue to name
        // the app instead.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }
}
