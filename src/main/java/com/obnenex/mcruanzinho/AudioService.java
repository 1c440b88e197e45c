/*
 * Plays the tracks of a playlist with one MediaPlayer at a time and reports every change as a
 * local broadcast. Start commands arrive on the main thread. play resolves the track, builds a new
 * player and prepares it asynchronously; onPrepared then starts it and moves the service to the
 * foreground with a notification. When a track ends, the repeat mode chooses the next track or
 * stops, and errors broadcast ERROR and stop. A play request for a playlist the service does not
 * hold is parked in pendingPlay until the playlist manager's worker thread calls onPlaylistLoaded,
 * which resumes it on the main thread through the static running instance.
 */
package com.obnenex.mcruanzinho;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands over; started with the actions below and bound by the
 * screens, which follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in STATE_CHANGED broadcasts, so renaming a constant changes what receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.obnenex.mcruanzinho.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";

    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";

    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";

    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    private static final String CHANNEL_ID = "audio_player";

    private static final int NOTIFICATION_ID = 1;

    // the running instance, for the playlist managers' hooks
    private static AudioService running;

    public int autoStartIndex;

    private LocalBroadcastManager broadcastManager;

    private MediaPlayer player;

    /**
     * True only between onPrepared and release; position, duration and seeking depend on it.
     */
    private boolean prepared;

    /**
     * True when the current track plays from its network url rather than from an asset or a cached
     * file.
     */
    private boolean streaming;

    private PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;

    /**
     * Repeat mode kept for when no playlist is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private AudioItem currentItem;

    private String nowPlayingText = "";

    // a download-and-play request waiting for its playlist to be loaded
    private Intent pendingPlay;


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on, and the foreground notification needs one
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Published for onPlaylistLoaded; onDestroy clears it.
        running = this;
    }


    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing, when the player exists and has been started.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next play a track only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceCause.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }


    // PLAY: track TRACK_INDEX of the playlist; resumes it when it is the paused current track. With PLAYLIST_ID
    // (download and play) a playlist that is not the service's one is loaded first through PLAYLIST_LOAD_INTENT.
    private void play(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The request is parked and the playlist's load intent is fired; onPlaylistLoaded replays
        // the request once a playlist with this id arrives. If the pending intent was cancelled,
        // the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            final PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            }
            catch (PendingIntent.CanceledException e) {
                pendingPlay = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Defaults to the first track.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
        // the title finds the track again when the index has moved
        final String title = intent.getStringExtra(PREFIX + "extra.TITLE");
        final AudioItem item = playlist.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            // The loop does not stop at the first match, so with duplicate titles the last one
            // wins; with no match the index stays as given.
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                }
            }
        }
        // Resuming needs the same current index and the same track; otherwise the track is played
        // from the start.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            play(index);
        }
    }


    private void play(int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released first, which also drops the foreground notification, before
        // the new index is recorded.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        send(broadcast("TRACK_CHANGED"));
        try {
            streaming = false;
            if (item.isAsset()) {
                // An asset path is the url alone or the url joined to the playlist folder, so
                // folder music and url a.mp3 give music/a.mp3.
                final String path = (playlist.folder == null || playlist.folder.isEmpty())
                        ? item.url : playlist.folder + "/" + item.url;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else {
                // a remote file from the offline cache when it is there
                final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The track streams when there is no cache map or the url is not in it; otherwise
                // the cached file's path is played.
                streaming = cache == null || !cache.isInCache(item.url);
                player.setDataSource(streaming ? item.url : cache.getFilePath(item.url));
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, covering unchecked exceptions from openFd or
            // setDataSource; the track title prefixes the message.
            fail(item.title + ": " + e.getMessage());
        }
    }


    private void fail(String message) {
        send(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        stop();
    }


    /**
     * Clears the track and stops the service; the state and the empty now-playing text are
     * broadcast only when not already stopped, so repeated stops send nothing.
     */
    private void stop() {
        release();
        currentItem = null;
        nowPlayingText = "";
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        }
        stopSelf();
    }


    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        // stopForeground(true) also removes the notification.
        stopForeground(true);
    }


    /**
     * Every state change is broadcast. Playing puts the service in the foreground with the track
     * title, and Paused leaves the foreground and removes the notification.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        send(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                    .setContentTitle(nowPlayingText)
                    .build());
        }
        else if (newState == PlaybackState.Paused) {
            stopForeground(true);
        }
    }


    private static Intent broadcast(String name) {
        // Action is PREFIX plus broadcast. plus the name, such as
        // com.obnenex.mcruanzinho.broadcast.STATE_CHANGED.
        final Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }


    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }


    // the repeat mode decides: the same track again, the next one (wrapping when repeating all), or stop
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the current index without advancing the playlist; otherwise next is
        // asked with MANUAL as the cause.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK || playlist.next(Playlist.AdvanceCause.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(nowPlayingText + ": error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }


    /**
     * Called by a playlist manager's worker thread when it has loaded a playlist: completes a download-and-play
     * request that waits for it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The body runs on the main thread, where the other fields are used, and reads running
        // there so that a service destroyed in between is skipped. The id must match the parked
        // request. setPlaylist comes first so that play(intent) finds the id equal and plays
        // instead of parking the request again.
        new Handler(Looper.getMainLooper()).post(() -> {
            final AudioService service = running;
            if (service != null && service.pendingPlay != null && playlist.id != null
                    && playlist.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                final Intent intent = service.pendingPlay;
                service.pendingPlay = null;
                service.setPlaylist(playlist);
                service.play(intent);
            }
        });
    }


    /**
     * Called by a playlist manager's worker thread with the playlist that it has expanded; nothing depends on it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }


    public PlaybackState getState() {
        return state;
    }


    public Playlist getPlaylist() {
        return playlist;
    }


    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }


    /**
     * false: the user took control, so a pending download-and-play is dropped.
     */
    public void setContinuePlaying(boolean continuePlaying) {
        // Passing true changes nothing.
        if (!continuePlaying) {
            pendingPlay = null;
        }
    }


    public int getPosition() {
        // -1 until the player is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }


    public int getDuration() {
        // Also -1 for a live stream, which has no fixed length.
        return (prepared && !currentItem.type.isLiveStream()) ? player.getDuration() : -1;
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


    public boolean isStreaming() {
        return streaming;
    }


    public boolean hasTrack() {
        // A track counts only while not Stopped.
        return state != PlaybackState.Stopped && currentItem != null;
    }


    public String getNowPlayingText() {
        return nowPlayingText;
    }


    public AudioItem getCurrentItem() {
        return currentItem;
    }


    public void seekTo(int positionMillis) {
        // Seeks only when prepared, then broadcasts the requested position.
        if (prepared) {
            player.seekTo(positionMillis);
            send(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", positionMillis));
        }
    }


    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }


    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the mode last passed to setRepeatMode is returned; setRepeatMode
        // writes both places.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }


    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }


    /**
     * Action names for screens that build start intents for this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }


    public String getPauseAction() {
        return ACTION_PAUSE;
    }


    public String getStopAction() {
        return ACTION_STOP;
    }


    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }


    public String getNextAction() {
        return ACTION_NEXT;
    }
}
