/*
 * Plays one fixed audio playlist by binding to AudioService and mirroring its state in a list, a
 * seek bar, a title and play/pause/prev/next, shuffle and repeat controls. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by Audio408601_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver; AudioServiceReceiver
 * turns the service's state, position and text broadcasts into UI updates. The activity and the
 * service share one Playlist object whenever isSamePlaylist says they match, and most UI updates
 * apply only while the service is playing this playlist. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters, so every callback assumes it runs
 * between those two. A context menu and its permission flows set a track as ringtone, notification
 * or alarm sound, share it, control cached downloads or open a track-info dialog filled by
 * background tasks.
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's item and context-menu
 * listener, so taps on a row arrive in onTrackSelected and long presses in onTrackContextMenu.
 */
public class Audio408601 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One checker is shared by all instances of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Lower-cases the literal and appends a suffix, giving "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * The title string resource doubles as the name reported to the base activity's analytics
     * hooks.
     */
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio408601_activity_title); }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * onCreate calls findViewById on this layout right after super.onCreate, so the layout must
     * already be in place by then.
     */
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * The names of the activities allowed as parents come from a string-array resource.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }

    /**
     * -1 means not resolved yet; onCreate fills it once through AppInfo, and the share paths use
     * it to name the app when there is no track text.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * pendingRequestCode and pendingTrackIndex carry the requested sound type (1 ringtone, 2
     * notification, 3 alarm) and the list position across the asynchronous permission dialogs and
     * settings screen; -1 in either means nothing is pending, and every denial or cancel path puts
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in every onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's own playlist; it is swapped for the service's instance when both describe the
     * same playlist, and for the manager's result after a load or expansion.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private String statusText;
    private Toast toast = null;
    /**
     * Both colours start as the same translucent white and are recomputed from the toolbar theme
     * in applyToolbarTheme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * refreshItem is null until the options menu exists or when the refresh action is removed;
     * refreshProgressVisible remembers a spinner request made before the menu existed so
     * onCreateOptionsMenu can apply it.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressVisible;

    /**
     * True when the playlist comes from the manager service instead of static resources; it
     * decides between loading and building in onCreate, re-syncing in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * A play request that must wait until both the service is bound and a playlist exists;
     * autoPlayTrack holds a specific index from the launch intent and -1 means none.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the refresh action stays in the options menu; restored from saved state and set when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;

    private AudioService audioService;
    private Audio408601.AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound only once the
     * connection arrives; onStop unbinds when either is set so a bind still in progress is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which entries onTrackContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;

    /**
     * Current phase of the paused-state blink of the elapsed-time text; each timer tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted here
     * from background callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;

    /**
     * The track-info fields are written into the saved-instance bundle and read back in onCreate,
     * so the dialog can be rebuilt with the same content and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids for the framework's managed dialogs: the info dialog itself and the indeterminate
     * progress dialog shown while the info is fetched.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The item whose info is being fetched and the task doing it; both are cleared when the result
     * is shown, the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackInfoItem;
    InfoLoadTask infoTask;

    // Cache
    private Audio408601.CacheSyncTask cacheSyncTask;
    /**
     * Set only through cacheConnection; every use checks it for null and falls back to sending an
     * intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    /**
     * Compared with a stream URL by isNewHtml; declared volatile so a write from any thread is
     * visible to later reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", then " " plus the URL is appended when the item has a shareable URI,
     * and the result is wrapped by the listening_to string. A null item, or one with neither title
     * nor URL, yields an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText;
        nowPlayingText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, so a bare title never gets empty brackets.
                if (gotArtist || gotAlbum || gotYear)
                {
                    title += " (";
                    // The nested branches join the present fields in the order artist, album, year
                    // with ", " between them and no leading separator, e.g. album "B" and year
                    // "2001" without an artist give "(B, 2001)".
                    if (gotArtist)
                    {
                        title += artist;
                        if (gotAlbum)
                            title += ", " + album;
                        if (gotYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if (gotAlbum)
                        {
                            title += album;
                            if (gotYear)
                                title += ", " + year;
                        }
                        else
                        {
                            if (gotYear)
                                title += year;
                        }
                    }

                    title += ")";
                }
                nowPlayingText = title;

                // The URL is added only when the item reports a shareable URI, so local or asset
                // tracks are shared by name alone.
                if (audioItem.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.url;
                }
            }
            else
            {
                // Without a title the URL alone stands for the track and no parenthesis is built.
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    nowPlayingText = audioItem.url;
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can test its length and
        // substitute their own fallback text.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Second step of setting a track as a system sound, reached once the write-settings check has
     * passed. The type doubles as the permission request code, so onRequestPermissionsResult can
     * map the answer back to the sound type; the pending fields are stored first because the
     * dialog and the permission prompt answer asynchronously.
     */
    private void setSoundWithPermission(final int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the user sees the explanation
            // first and the permission is only requested from the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode rather than the
                                        // captured type; both hold the same value unless another
                                        // request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio408601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // showPermissionDialog wires the negative button to this same
                                    // listener, so any button other than OK lands here and drops
                                    // the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Back or a tap outside the dialog cancels it without a button, so the
                            // pending request is dropped here as well.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {
            // Permission already held: map 1, 2 and 3 to the RingtoneManager types and act at
            // once. Any other type does nothing but still clears the pending fields.
            switch (type)
            {
                case 1: setTrackAs(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setTrackAs(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override public void onBackPressed() { super.onBackPressed(); }

    /**
     * Overrides the base hook with an empty body, so no super implementation runs when the user
     * leaves.
     */
    @Override protected void onUserLeaveHint() { }

    /**
     * After the base class signals a delayed ad load, a content ad is loaded into the same
     * container that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Asks the manager service to load the saved JSON playlist, giving it a maximum age; onCreate
     * passes 0 while track info is shown or being restored and one day otherwise. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
     * playlist from resources instead.
     */
    private void loadPlaylist(long maximumPlaylistAgeMillis)
    {
        String playlistFileName;
        Intent loadIntent;
        playlistFileName = "Audio408601_playlist.json";
        loadIntent = new Intent("com.obnenex.mcruanzinho.Audio408601.PlaylistManager.action.LOAD", null, this, Audio408601_PlaylistManager.class);
        loadIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME", playlistFileName);
        loadIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumPlaylistAgeMillis);
        startService(loadIntent);
    }

    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
     * updates the UI while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String STATE_CHANGED = "com.obnenex.mcruanzinho.broadcast.STATE_CHANGED";
            final String NOW_PLAYING_TEXT_CHANGED = "com.obnenex.mcruanzinho.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String POSITION_CHANGED = "com.obnenex.mcruanzinho.broadcast.POSITION_CHANGED";
            final String TRACK_CHANGED = "com.obnenex.mcruanzinho.broadcast.TRACK_CHANGED";
            final String ERROR = "com.obnenex.mcruanzinho.broadcast.ERROR";
            String action;
            String nowPlayingText;

            action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so a different playlist playing in
            // the service never changes this screen.
            if (!isPlayingThisPlaylist())
                return;

            if (STATE_CHANGED.equals(action))
            {
                String stateName = intent.getStringExtra("com.obnenex.mcruanzinho.extra.STATE");
                intent.getIntExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; Enum.valueOf throws for any other
                // name, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is about to start: show its text, the pause button and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshServiceState re-reads duration and position and restarts the
                        // one-second progress polling, which stops on its own when playback is not
                        // running.
                        refreshServiceState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the elapsed time blinks; Preparing, Playing and Stopped
                        // call stopBlinking, which also makes the text visible again.
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already reads no_track, so the "no track"
                        // message survives a stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitleText("");
                        break;
                }
                {
                    // Runs after every state change so each row can redraw its own playing or
                    // paused marker.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if (POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    int position;
                    // The same value drives the bar and the elapsed-time text, keeping the two in
                    // step.
                    position = intent.getIntExtra("com.obnenex.mcruanzinho.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                nowPlayingText = intent.getStringExtra("com.obnenex.mcruanzinho.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text is blanked when the
                // service is stopped and a real title is showing, matching what the Stopped state
                // does.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
            }
            else if (TRACK_CHANGED.equals(action))
            {
            }
            else if (ERROR.equals(action))
            {
                // The error message is shown in the title slot; a missing message leaves the title
                // unchanged.
                nowPlayingText = intent.getStringExtra("com.obnenex.mcruanzinho.extra.ERROR_MESSAGE");
                if (nowPlayingText != null)
                    setTrackTitleText(nowPlayingText);
            }
        }
    }

    /**
     * Handles the bind that onStart, or playTrack when unbound, starts. On connect it takes the
     * service, refreshes the UI, reconciles playlists and runs any autoplay that was waiting for
     * the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service whose get() may yield null, which is
            // why the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            refreshServiceState();
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    // A paused track of this playlist resumes the blinking time as soon as the
                    // screen reconnects.
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist;
                    servicePlaylist = audioService.getPlaylist();
                    // An empty service takes this playlist, starting at index 0 and without
                    // continuing a previous session.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.autoStartIndex = 0;
                        audioService.setContinuePlaying(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.autoStartIndex = 0;
                        audioService.setContinuePlaying(false);
                        PlaylistAdapter adapter;
                        adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }

                    // Runs requests deferred until now: a specific track from the launch intent
                    // wins, otherwise a pending request starts the first track. Both flags are
                    // cleared so the request is not repeated on the next connect.
                    if (autoPlayTrack >= 0)
                    {
                        int index = autoPlayTrack;
                        playTrack(index);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        int index = 0;
                        playTrack(index);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons are taken from the saved preferences, not from the service, so they show the
            // user's last choice.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is given its working file name and asked to load and merge this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) (serviceBinder.serviceRef.get());
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoadAndMerge("Audio408601_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Dropping cacheBinding on disconnect leaves no stale binding behind.
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible; it is started on Paused
     * and stopped through stopBlinking.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and writes the position to the bar and the elapsed-time
     * text; a position of -1 means none and shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            int position;
            if (audioService != null)
            {
                SeekBar sb = Audio408601.this.seekBar;
                if (sb != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String durationStr = TimeFormatter.format(position);
                        setCurrentTimeText(durationStr);
                    }
                    else
                    {
                        // ProgressBar clamps values below its minimum, so -1 draws as an empty
                        // bar.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while the service is playing, so polling stops on pause
                    // or stop and is restarted by refreshServiceState.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        { }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with the service's
     * playback state. The activity field must be set before execute. The Boolean result says
     * whether any entry changed, and onPostExecute redraws the list only then. onStop cancels the
     * task, and the loops check isCancelled on each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio408601 activity;

        @Override
        protected Object doInBackground(Object params[])
        {
            Boolean updated = false;
            boolean playing;
            AudioItem audioItem;
            int size;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if ((activity.playlist == null) || (activity.cacheService == null))
                return new Boolean(updated);
            // Storage availability and download permission are read once per run and used for
            // every item.
            boolean cacheAvailable = NetworkState.isCacheAvailable();
            boolean dataAllowed = NetworkState.isDownloadAllowed();
            if (activity.audioService != null)
            {
                // The current item counts only when the service plays this playlist; otherwise an
                // empty item is used as the comparison target.
                playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (playing)
                    audioItem = activity.audioService.getCurrentItem();
                else
                    audioItem = AudioItem.empty();
                size = activity.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); ++i)
                {
                    AudioItem item;
                    item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String trackUrl;
                        boolean isCurrent;
                        trackUrl = item.url;
                        isCurrent = item.isSameAs(audioItem);
                        if (activity.cacheService.hasItem(trackUrl))
                        {
                            CacheItem cacheItem;
                            boolean staleFileOnSD;
                            cacheItem = activity.cacheService.getCacheItem(trackUrl);
                            // A stale entry whose file still exists on storage stays stale; if the
                            // file is gone, the stale mark is cleared and the change is counted.
                            if (cacheItem.stale)
                            {
                                staleFileOnSD = cacheAvailable
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (staleFileOnSD)
                                    ;
                                else
                                {
                                    activity.cacheService.setStale(trackUrl, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                staleFileOnSD = cacheAvailable
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (staleFileOnSD)
                                    activity.cacheService.setStale(trackUrl, true);
                                else
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                updated = true;
                            }
                            CacheItem.CacheState state;
                            state = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is cacheable and not a live stream.
                            if (dataAllowed && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.url);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                if (playing && isCurrent)
                                    ;
                                else
                                {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current item gets its mark straight from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and no change in any other
                        // state.
                        if (playing && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without the audio service only the stale and downloaded reconciliation runs; the
                // continue statements skip the change flag for entries left as they were.
                size = activity.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); ++i)
                {
                    AudioItem item;
                    item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String trackUrl = item.url;
                        if (activity.cacheService.hasItem(trackUrl))
                        {
                            CacheItem cacheItem;
                            cacheItem = activity.cacheService.getCacheItem(trackUrl);

                            if (cacheItem.stale)
                            {
                                boolean staleFileOnSD;
                                staleFileOnSD = cacheAvailable
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (staleFileOnSD)
                                    continue;
                                activity.cacheService.setStale(trackUrl, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean staleFileOnSD;
                                staleFileOnSD = cacheAvailable
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (staleFileOnSD)
                                    activity.cacheService.setStale(trackUrl, true);
                                else
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                            }
                            else
                                continue;
                            updated = true;
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        /**
         * A cancelled task never touches the views; otherwise the list is redrawn only when some
         * entry changed.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            if (!isCancelled())
            {
                if (updated && (activity.playlistView != null))
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        { }
    }

    /**
     * True only when the service is bound, this activity has a playlist, and isSamePlaylist says
     * the service plays it; receivers, buttons and the seek bar all use it as their gate.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From Android M on, changing system sounds needs the user-granted write-settings permission;
     * earlier releases need no such grant, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
     * returns false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Both ringtone-service results are received but cause no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String RINGTONE_SET = "com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_SET";
            final String ERROR = "com.obnenex.mcruanzinho.SetRingtoneService.ERROR";
            String action;

            action = intent.getAction();
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Turns the manager service's results into playlist changes: LOADED and EXPANDED adopt the new
     * list, NOT_LOADED starts an expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String PLAYLIST_LOADED = "com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String PLAYLIST_NOT_LOADED = "com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String PLAYLIST_SAVED = "com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String PLAYLIST_EXPANDED = "com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ERROR = "com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.ERROR";
            String action;
            Playlist savedPlaylist;
            boolean merged;
            Playlist.RepeatMode savedRepeatMode;
            Playlist.ShuffleMode savedShuffleMode;

            action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action))
            {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one; it is true when the service has no list or has
                // the same one.
                merged = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from the preferences and are copied onto the loaded list, so a
                // reload never undoes the user's shuffle or repeat choice.
                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                // The manager hands over its result through a static getter; null means there is
                // nothing to adopt and the broadcast is ignored.
                savedPlaylist = Audio408601_PlaylistManager.getPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The adopted list is written back right away through the manager service, so
                    // the saved file carries the modes just applied.
                    savePlaylist();

                    // When the service was empty or on the same list, it now holds the new
                    // instance and restarts from index 0.
                    if (merged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.autoStartIndex = 0;
                    }
                    refreshServiceState();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkController != null)
                                    blinkController.start();
                            }
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action))
            {
                // No saved playlist could be used, so it is rebuilt from the resource arrays; the
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action))
            {
                // Same adoption as for a load, but without an explicit save, since expandPlaylist
                // already asks the manager to save after expanding.
                merged = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();
                savedPlaylist = Audio408601_PlaylistManager.getPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (merged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.autoStartIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if (PLAYLIST_SAVED.equals(action))
            {
            }
            else if (ERROR.equals(action))
            {
                PlaylistStatus errorStatus;
                String value;
                // The STATUS extra names a PlaylistStatus; only an expansion error needs a UI
                // change, and that change is hiding the spinner that expandPlaylist showed.
                value = intent.getStringExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    errorStatus = PlaylistStatus.valueOf(value);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Adopts the freshly loaded playlist in the service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Index mapping is skipped when the service's list is identical to the activity's
                // current one; only the player state is copied then.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // The service plays some other playlist, so it is left alone and keeps
                    // playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service list's current index is trusted only when its item equals the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URL. Example: the service is at index 3,
                    // but after reloading the same track sits at 5, so indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    // Only a valid index is applied; -1 leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so the rows can draw the right
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list falls straight through to here and simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.autoStartIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
     * stores the mode and optionally shows a toast. Choosing SHUFFLE reshuffles the lists again
     * each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist servicePlaylist;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when no activity list exists or
                // isSameOrderAs reports a different order, so a list already shuffled just above
                // is not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.isSameOrderAs(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null)
            {
                String enumValue = shuffleMode.name();
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back;
                // commit writes synchronously before the toast.
                editor.putString("PLAYLIST_MODE", enumValue);
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and dim the tint; SHUFFLE only changes the
     * tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the activity's list, so both repeat the same way; the mode
     * is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null)
            {
                String enumValue = repeatMode.name();
                editor.putString("REPEAT_MODE", enumValue);
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so ALL_TRACKS ends up with
                    // the active colour.
                    indicatorRepeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel share okListener, so that listener tells them apart by the button argument;
     * dismissing by back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows, and play hides, only when the caller says playing and the service is
     * on this playlist; otherwise play shows. Buttons are looked up lazily because onStop does not
     * keep them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showingPauseButton;
        showingPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showingPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showingPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast object is reused, so rapid taps replace the message instead of queueing several
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A fixed-name preferences file holds shuffle and repeat; list position and player state go to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.obnenex.mcruanzinho.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored mode with OFF as default. Enum.valueOf never returns null (it throws on an
     * unknown name), so the fallback chain only runs when prefs itself is null: playlist, then
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index. It needs the layout manager and is called from onPause
     * and before a refresh.
     */
    private void savePlaybackState()
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        String state;
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        state = playlist.playerState.name();
                        editor.putString("playerState", state);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as both default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its list
     * afterwards, restores the scroll position saved by savePlaybackState, then handles a pending
     * autoplay. Without a bound service the autoplay request is left for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        SharedPreferences prefs;
        int listIndex;

        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null)
        {
            // The adapter gets this activity as context, item listener and context-menu listener,
            // plus this playlist's row layout.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio408601));
        }
        else
        {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null)
        {
            if (audioService != null)
            {
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so it never interrupts something already playing. autoPlayTrack is cleared even
                // when nothing was started.
                if (autoPlayTrack >= 0)
                {
                    int index = autoPlayTrack;
                    boolean canPlay;
                    boolean needToReTake;
                    canPlay = audioService.isStopped();
                    needToReTake = audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (canPlay || needToReTake)
                        playTrack(index);
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    int index = 0;
                    boolean canPlay;
                    boolean needToReTake;
                    canPlay = audioService.isStopped();
                    needToReTake = audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (canPlay || needToReTake)
                        playTrack(index);
                }
                else
                    return;
                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An empty list built here carries
     * the id, modes and class name to the manager through its static setter; the intent carries
     * the array resource ids and asks for a save afterwards. The spinner stays until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        String playlistFileName;
        Intent expandIntent;
        expandIntent = new Intent("com.obnenex.mcruanzinho.Audio408601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio408601_PlaylistManager.class);

        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        // The same id as the static list built in onCreate, so both ways of building produce the
        // same playlist identity.
        builder.id = "Audio408601/playlist_848535_647135_408601";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio408601_PlaylistManager.setPlaylist(builder.build());

        expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILES_RES_ID", R.array.Audio408601_track_files);
        expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio408601_track_titles);
        expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio408601_track_descriptions);
        expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio408601_track_types);
        playlistFileName = "Audio408601_playlist.json";
        expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME", playlistFileName);
        expandIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * The current list is staged through the manager's static setter before the SAVE intent is
     * sent, and the manager writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent saveIntent;
        String playlistFileName;

        saveIntent = new Intent("com.obnenex.mcruanzinho.Audio408601.PlaylistManager.action.SAVE", null, Audio408601.this, Audio408601_PlaylistManager.class);
        playlistFileName = "Audio408601_playlist.json";
        saveIntent.putExtra("com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio408601_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands one track to SetRingtoneService as ringtone, notification or alarm sound after
     * checking, in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio. Each failed check shows its own toast; results come
     * back to SetRingtoneReceiver.
     */
    private void setTrackAs(int index, int type)
    {
        String state;

        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent setRingtoneIntent;
                            setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into its display name for the error toasts; every call in this
     * class passes one of the three types, and any other type throws.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * With the menu item present the spinner layout is set as its action view; without it the
     * request is only remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshProgressVisible = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        else
        {
            refreshProgressVisible = true;
        }
    }

    /**
     * Removes the spinner if shown and forgets any remembered request.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshProgressVisible = false;
    }

    /**
     * Also zeroes the elapsed-time text, so bar and text agree.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the playback UI from the service. The seek bar is looked up again each time because
     * onStop drops the field. When the service plays this playlist the bar is enabled, its maximum
     * set to the duration, times filled in and polling restarted; otherwise everything resets to a
     * disabled bar and the no_track text.
     */
    private void refreshServiceState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is taken only when no title is showing yet or it reads
                    // no_track, so a message already on screen is not overwritten.
                    if ((trackTitleText == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitleText(audioService.getNowPlayingText());
                    String durationStr;
                    int position;

                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        durationStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        durationStr = "0:00";
                    }
                    setCurrentTimeText(durationStr);

                    // A duration of -1 means unknown and is shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        durationStr = TimeFormatter.format(duration);
                    else
                        durationStr = "0:00";
                    setTotalTimeText(durationStr);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh; only user drags seek, and only
                // while this playlist is playing, while the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            String durationStr = TimeFormatter.format(progress);
                            setCurrentTimeText(durationStr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    { }
                });
                // audioService is known to be non-null on this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                {
                    // Relies on playlistView from onCreate, which always runs before onStart and
                    // the receivers that call this.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Forces the text visible, since the timer may stop during a hidden phase.
     */
    private void stopBlinking()
    {
        if ((blinkController != null) && (currentTimeText != null))
        {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText keeps the text even while the view cannot be found; other methods compare it
        // with the no_track string.
        statusText = text;

        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null)
            trackTitleText.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Plays one list index: the playlist's cursor moves first, the item is taken from the adapter,
     * and the service gets this playlist and a play intent with the index. Nothing is sent when
     * there is no adapter item or no service. The title view field is dropped so the next title
     * update looks it up again.
     */
    private void playTrack(int index)
    {
        AudioItem audioItem;
        audioItem = null;
        if (playlist != null)
            playlist.setCurrentIndex(index);
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                audioItem = adapter.getItem(index);
        }
        if (audioItem != null)
        {
            if (audioService != null)
            {
                Intent playIntent;
                audioService.setPlaylist(playlist);
                audioService.autoStartIndex = 0;
                audioService.setContinuePlaying(false);

                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", index);

                startService(playIntent);
                trackTitleText = null;
                // An unbound service is bound using the same play intent; otherwise the UI is
                // refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;

                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshServiceState();
            }
        }
    }

    @Override
    public void onTrackSelected(int index)
    {
        // Negative indices from the adapter are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only a manager-built playlist is re-synced on return: a list last expanded is expanded
        // again, and a saved one is reloaded if it is at most a day old.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus loadStatus = Audio408601_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (loadStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Sets up the controls and the list, restores saved dialog and status state, reads an autoplay
     * index from the intent, then either loads, builds or waits for the playlist. The playlist may
     * therefore still be null after onCreate returns, until the manager's broadcast arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int overrideAccentColor;
        this.setToolbarTitle(R.string.Audio408601_activity_title);
        ViewStub musicControlContainer;
        musicControlContainer = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlContainer != null)
        {
            musicControlContainer.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady looks up later.
            musicControlContainer.setInflatedId(View.NO_ID);
            View inflated = musicControlContainer.inflate();
            if (inflated == null)
            {
                musicControlContainer.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // Must exist in the layout: several methods use playlistView without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean restoringTrackInfo;
        {
            // Keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            if (savedInstanceState != null)
            {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
                restoringTrackInfo = showingTrackInfo || (pendingTrackInfoItem != null);
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null)
                    setTrackTitleText(statusText);
                // The spinner flag is restored now but only applied when the options menu is
                // created.
                refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            else
                restoringTrackInfo = false;

            Intent i = getIntent();
            if (i != null)
            {
                // -1 means no track was requested; autoPlayPending is cleared, so only this index
                // can trigger autoplay.
                autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
                boolean fromNotification = i.getBooleanExtra("fromNotification", false);
            }
            autoPlayPending = false;

            // When the manager is already loading or expanding, for example after a rotation, no
            // second request is sent; the running request's broadcast will deliver the playlist.
            if (!Audio408601_PlaylistManager.isLoadingOrExpanding(this))
            {
                playlistExpandable = Playlist.isExpandable(this,  R.array.Audio408601_track_types, R.array.Audio408601_track_files);

                if (playlistExpandable)
                {
                    needRefreshAction = true;
                    long maximumPlaylistAgeMillis;
                    // A maximum age of 0 is passed while track info is shown or being restored,
                    // and one day (86,400,000 ms) otherwise.
                    maximumPlaylistAgeMillis = showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                    loadPlaylist(maximumPlaylistAgeMillis);
                }
                else
                {
                    // A static playlist is built synchronously from the four resource arrays with
                    // the stored modes and shown at once.
                    Playlist.PlaylistBuilder builder;
                    builder = new Playlist.PlaylistBuilder(this);
                    builder.id = "Audio408601/playlist_848535_647135_408601";
                    builder = builder.fromResources(this,  R.array.Audio408601_track_files, R.array.Audio408601_track_titles, R.array.Audio408601_track_descriptions, R.array.Audio408601_track_types);
                    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                    builder.shuffleMode = getShuffleMode();
                    builder.repeatMode = getRepeatMode();
                    builder.className = getClass().getName();
                    playlist = builder.build();
                    refreshPlaylistView();
                }
            }
            else
            {
                // On a fresh start during a running request, expandability and the refresh action
                // are derived again; after recreation they came from the bundle.
                if (savedInstanceState == null)
                {
                    playlistExpandable = Playlist.isExpandable(this,  R.array.Audio408601_track_types, R.array.Audio408601_track_files);
                    needRefreshAction = playlistExpandable;
                }
                if (Audio408601_PlaylistManager.isExpanding(this))
                    showRefreshProgress();
            }
            // Volume keys adjust the music stream while this screen is in front.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.loadContentAd(this, adLayout);
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
                rotation = display.getRotation();
            // -1 asks applyToolbarTheme to take the icon colour from the toolbar theme.
            overrideAccentColor = -1;
            applyToolbarTheme(overrideAccentColor);
        }
    }

    /**
     * Creates the framework's managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it, and both OK and cancel clear showingTrackInfo. Cancelling the
     * progress dialog cancels the fetch and removes the dialog, so the next showDialog creates a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each field and
     * hides heading, rule and text together when the value is empty. For the progress dialog it
     * starts the fetch that later calls showTrackInfo: stream info for live streams, asset or file
     * info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        boolean visible;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));


                    visible = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                    {
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        View artistText = trackInfoView.findViewById(R.id.artist_text);

                        if (visible)
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null)
                                artistText.setVisibility(View.VISIBLE);
                            textView = (TextView) artistText;
                            if (textView != null)
                                textView.setText(trackInfoArtist);
                        }
                        else
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistText != null)
                                artistText.setVisibility(View.GONE);
                        }
                    }

                    visible = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                    {
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        View albumText = trackInfoView.findViewById(R.id.album_text);
                        if (visible)
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null)
                                albumText.setVisibility(View.VISIBLE);
                            textView = (TextView) albumText;
                            if (textView != null)
                                textView.setText(trackInfoAlbum);
                        }
                        else
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumText != null)
                                albumText.setVisibility(View.GONE);
                        }
                    }

                    visible = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                    {
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        View yearText = trackInfoView.findViewById(R.id.year_text);
                        if (visible)
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null)
                                yearText.setVisibility(View.VISIBLE);
                            textView = (TextView) yearText;
                            if (textView != null)
                                textView.setText(trackInfoYear);
                        }
                        else
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearText != null)
                                yearText.setVisibility(View.GONE);
                        }
                    }

                    visible = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    {
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        View shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (visible)
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null)
                                shoutcastText.setVisibility(View.VISIBLE);
                            textView = (TextView) shoutcastText;
                            if (textView != null)
                                textView.setText(trackInfoShoutcast);
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null)
                                shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    visible = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    {
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        View descriptionText = trackInfoView.findViewById(R.id.description_text);
                        if (visible)
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.VISIBLE);
                                textView = (TextView) descriptionText;
                                if (textView != null)
                                {
                                    textView.setText(trackInfoDescription);
                                }
                                {
                                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null)
                                    {
                                        final ScrollView sv = scrollView;
                                        // The scroll is posted so it runs after the dialog lays
                                        // out its content; done at once, there would be nothing to
                                        // scroll yet.
                                        sv.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                sv.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // For a live stream the URL is fetched unless isNewHtml rejects it, in
                        // which case the dialog shows at once with empty listener stats.
                        String html = audioItem.url;
                        if (isNewHtml(html))
                        {
                            pendingTrackInfoItem = audioItem;
                            Audio408601StreamInfoCallback listener = new Audio408601StreamInfoCallback(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{html});
                        }
                        else
                        {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        Audio408601TrackDetailsCallback listener = new Audio408601TrackDetailsCallback(this, audioItem);
                        // Asset tracks are opened through the AssetManager and read from a file
                        // descriptor; other tracks are read by URL.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String url = audioItem.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "tracks" and URL "a.mp3" give "tracks/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened the fetch is abandoned and the
                                // dialog is shown from the item alone, posted to the UI thread.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Audio408601TrackInfoWithoutDetails(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else
                {
                    // No pending item, for example after the state was lost, posts the failure
                    // handler instead.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Audio408601TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    /**
     * False for a null URL and for the URL last recorded in lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && (!html.equals(lastBadHtml));
    }


    /**
     * Fills the dialog fields. With real stream stats, the stream title goes under the item title
     * after a blank line and a block of status, listeners, peak, maximum and bitrate lines is
     * built; a non-zero streamStatus reads as online. Artist, album and year are always emptied,
     * so those sections are hidden.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats listenerStats)
    {
        String shoutcast;
        if ((listenerStats != null) && (listenerStats != ListenerStats.empty()))
        {
            String newLine = System.getProperty("line.separator");
            if (listenerStats.getTitle().length() > 0)
                trackInfoTitle = audioItem.title + newLine + newLine + listenerStats.getTitle();
            else
                trackInfoTitle = audioItem.title;
            shoutcast = getString(listenerStats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newLine + getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners);
            shoutcast += newLine + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
            shoutcast += newLine + getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
            shoutcast += newLine + getString(R.string.metadata_bitrate, listenerStats.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * May be called from background callbacks, so the UI work is posted to the main-thread
     * handler. Clearing the task and pending item first means a later rotation does not restart
     * the fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats)
    {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed instead of dismissed, so the framework
                    // creates it anew next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, listenerStats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    @Override
    protected void onPause()
    {
        // List position and player state are saved whenever the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Checks the radio entries to match the stored modes; any shuffle mode other than SEQUENTIAL
     * checks "on", and an unlisted repeat mode falls through to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                shuffleMode = getShuffleMode();
                {
                    item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (item != null)
                        item.setChecked(true);
                }

            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = getRepeatMode();
                int optionId;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        optionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(optionId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        handled = false;
        int itemId = item.getItemId();
        switch(itemId)
        {
            case R.id.stop:
                // The stop action is sent only when the service is bound.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio408601.this, audioService.getClass()));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshPlaylistView can
                // restore it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle entries leave handled false on purpose of flow, so the base class
                // still sees the selection after the mode is applied.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise the base class gets
                // the event.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                {
                    Intent intent;
                    String textToShare = "";
                    // While the service has a track, the share text is its now-playing text
                    // (unless it is the no_track string) plus the URL when shareable; otherwise
                    // the playlist's current item is described by buildNowPlayingText.
                    if ((audioService != null) && audioService.hasTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                            textToShare += getString(R.string.listening_to, trackTitle);
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.hasShareableUri())
                        {
                            if (textToShare.length() > 0)
                                textToShare += " ";
                            textToShare += currentItem.url;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        textToShare = buildNowPlayingText(currentItem);
                    }
                    // Empty text falls back to "listening to" plus the app's name.
                    if (textToShare.length() == 0)
                        textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    startActivity(intent);
                    handled = true;
                }
                break;
        }

        // Anything not handled above is passed to the base class, and its answer is returned.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
            if (!handled)
                handled = false;
            else
                handled = true;
        }
        else
            handled = true;
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the toolbar as a share icon, or removed when sharing is
        // off.
        if (shareOptionVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh entry is kept only when needed, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and the menu; the meaning of the false argument is
        // defined there.
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Builds a track's long-press menu. Each entry's group id encodes the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id the list index, which
     * onContextItemSelected decodes. An index outside the playlist adds nothing.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        AudioItem audioItem;

        if ((playlist == null) || !playlist.isValidIndex(itemIndex))
            return;
        audioItem = playlist.getItem(itemIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also requires a phone radio.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the track index; an item
     * id of -1 or an unknown group goes to the base class. Most branches need a playlist and
     * re-read the item by index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result;
        int itemIndex, groupId;
        AudioItem audioItem;

        result = true;
        itemIndex = item.getItemId();
        if (itemIndex == -1)
        {
            result = super.onContextItemSelected(item);
            return result;
        }

        groupId = item.getGroupId();
        switch (groupId)
        {
            default:
                result = super.onContextItemSelected(item);
                break;
            // Delete cached file
            case 19:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // The bound cache service is called directly; otherwise an intent with the
                        // track URL is sent to AudioCacheService.
                        if (cacheService != null)
                            cacheService.deleteCached(audioItem.url);
                        else
                        {
                            Intent cacheIntent;
                            cacheIntent = new Intent("com.obnenex.mcruanzinho.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Download later
            case 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // Only cacheable items that are not live streams can be downloaded.
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(audioItem.url);
                            else
                            {
                                Intent cacheIntent;
                                cacheIntent = new Intent("com.obnenex.mcruanzinho.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Download now and play
            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            Intent cacheIntent;
                            PendingIntent pendingIntent;
                            int requestCode;
                            int listPosition;
                            String titleToPlay;
                            Intent playIntent;
                            Intent loadPlaylistIntent;

                            // Two separate ids from IdGenerator give the play and reload
                            // PendingIntents distinct request codes, so neither replaces the
                            // other.
                            requestCode = IdGenerator.nextId();
                            listPosition = itemIndex;
                            titleToPlay = audioItem.title;
                            playIntent = new Intent("com.obnenex.mcruanzinho.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", listPosition);
                            playIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_MANAGER_PREFIX", Audio408601_PlaylistManager.getPrefix());
                            if ((titleToPlay != null) && (!titleToPlay.isEmpty()))
                                playIntent.putExtra("com.obnenex.mcruanzinho.extra.TITLE", titleToPlay);
                            // The play intent also carries a PendingIntent that reloads this
                            // playlist's JSON file, along with the playlist id and manager prefix.
                            loadPlaylistIntent = Audio408601_PlaylistManager.buildLoadIntent(this, "Audio408601_playlist.json");
                            playIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                            pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // The cache service downloads the URL and fires the play
                                // PendingIntent, passed either directly or as an intent extra.
                                if (cacheService != null)
                                    cacheService.requestDownload(audioItem.url, false, true, pendingIntent);
                                else
                                {
                                    cacheIntent = new Intent("com.obnenex.mcruanzinho.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns early after the error toast, skipping the analytics
                                // calls.
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Cancel download
            case 13:
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && cacheService != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                break;
            // Play / continue
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Start over from the beginning
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // For the service's current track the service seeks to 0 and any cached
                    // progress is reset; for other tracks only the cached progress is reset, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.autoStartIndex = 0;
                        audioService.setContinuePlaying(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Pause
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only on the track the service is currently playing from
                    // this playlist.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.autoStartIndex = 0;
                        audioService.setContinuePlaying(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.autoStartIndex = 0;
                        audioService.setContinuePlaying(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Track info
            case 6:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is stored first because onPrepareDialog reads it to start the
                        // fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled)
                {
                    // On Android M and later the write-settings grant is asked first; the storage
                    // permission follows in setSoundWithPermission.
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemIndex);
                    else
                        requestWriteSettingsPermission(1, itemIndex);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemIndex);
                    else
                        requestWriteSettingsPermission(2, itemIndex);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemIndex);
                    else
                        requestWriteSettingsPermission(3, itemIndex);
                }
                break;
            // Share
            case 4:
                if (shareEnabled)
                {
                    Intent intent;
                    String textToShare;
                    intent = null;

                    // The share text comes from buildNowPlayingText, with the app-name fallback
                    // when empty.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            textToShare = buildNowPlayingText(audioItem);
                            if (textToShare.length() == 0)
                                textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                    {
                        startActivity(intent);
                        // This break leaves the switch just like the one after the block.
                        break;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles. Any other button or a cancel drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI must name this app's own package, or the
                                    // settings screen shows a different app.
                                    intent.setData(Uri.parse("package:com.obnenex.mcruanzinho"));
                                    startActivityForResult(intent, 50);
                                }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and plays
     * its current index (0 without a playlist); pause and stop only send intents. Prev and next go
     * through the service while it plays this playlist, otherwise they just move the list's cursor
     * and redraw.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            Intent playIntent;
            int id = button.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.autoStartIndex = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obnenex.mcruanzinho.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes, with a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // On return from the settings screen the grant is checked again; if granted and a
            // request is pending, the storage step runs, otherwise the request is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types chosen in setSoundWithPermission. Example: code 2
     * with a granted result sets the pending track as notification sound; a denial does nothing.
     * The pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys match the reads in onCreate; the item is stored only while its info is being
        // fetched.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is shown, otherwise the
        // last stored value is saved.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null)
                {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework is retaining state for a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        // Binds the service unless bound or a bind is in progress, registers each receiver once
        // (the null checks stop double registration), then refreshes the UI, which shows "no
        // track" until the connection arrives.
        super.onStart();
        Intent startIntent;

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action with player type 0 is the intent used for binding.
            startIntent = new Intent("com.obnenex.mcruanzinho.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obnenex.mcruanzinho.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obnenex.mcruanzinho.broadcast.STATE_CHANGED");
            filter.addAction("com.obnenex.mcruanzinho.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obnenex.mcruanzinho.broadcast.POSITION_CHANGED");
            filter.addAction("com.obnenex.mcruanzinho.broadcast.TRACK_CHANGED");
            filter.addAction("com.obnenex.mcruanzinho.broadcast.ERROR");
            // The DEFAULT category is added to each filter along with the actions.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obnenex.mcruanzinho.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obnenex.mcruanzinho.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obnenex.mcruanzinho.Audio408601.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshServiceState();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor)
    {
        // -1 means no swatch colour; otherwise the controls bar is painted with it.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(iconColor);
    }

    /**
     * Picks the active and inactive colours and tints every control. With -1 the icon colour comes
     * from the toolbar_theme attribute; if that attribute resolves to 0, activeColor keeps its
     * previous value. The inactive colour equals the active one unless the theme provides a
     * separate value; shuffle and repeat get the inactive tint here and their real state tint
     * through the update*Icon methods.
     */
    private void applyToolbarTheme(int iconColor)
    {
        int toolbarStyle;

        if (iconColor == -1)
        {
            toolbarStyle = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0)
            {
                iconColor = ThemeAttrs.getIconColor(ThemeAttrs.obtainTheme(this, toolbarStyle));
                activeColor = iconColor;
            }
        }
        else
            activeColor = iconColor;

        inactiveColor = activeColor;
        toolbarStyle = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0)
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, toolbarStyle), activeColor);

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A manager-built playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio408601_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, and both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        stopBlinking();
        // Cached views are dropped so the next start looks them up again, and any spinner is
        // removed.
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled so it cannot report into a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }
}
