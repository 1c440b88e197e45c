package com.obnenex.mcruanzinho;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Basic IntentService to process actions related to playlists.
 */
public class Audio408597_PlaylistManager extends IntentService {

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "com.obnenex.mcruanzinho.Audio408597.PlaylistManager";

    private static final String STATUS = "STATUS";

    private static final String PREFIX = "com.obnenex.mcruanzinho.Audio408597.PlaylistManager.";

    // extras use a prefix of their own, without the "Audio408597" part
    private static final String EXTRA_PREFIX = "com.obnenex.mcruanzinho.PlaylistManager.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    public Audio408597_PlaylistManager() {
        // used to name the worker thread, important only for debugging
        super("Audio408597_PlaylistManager");
    }


    static Intent createLoadIntent(Context ctx, String filename) {

        Intent intent = new Intent(Audio408597_PlaylistManager.ACTION_LOAD,
                                   null, ctx, Audio408597_PlaylistManager.class);
        intent.putExtra(Audio408597_PlaylistManager.EXTRA_FILENAME, filename);

        // 0 means never reject the loaded playlist as being too old
        intent.putExtra(Audio408597_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(playlistLoader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // nothing loaded; the caller reports it, with ERROR_LOADING if the file could not be read
                    if(playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    final long age = timestamp - playlistLoader.timestamp;
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getPrefix() {
        return PREFIX;
    }


    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Records the status and persists it, so that getStatus can see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }



    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.EXPANDING) ? true : false;
    }


    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }


    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        final PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        DateUtils.DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // a cancelled load or expansion is reported as an error
                    if(!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    Playlist futurePlaylist = null;
                    final int filesResId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean save =
                        ("".equals(filename))
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
                        if(sourcePlaylist != null) {
                            final Resources res = getResources();
                            if(res != null) {
                                playlistExpander
                                    = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                                                   sourcePlaylist.className);
                                if(playlistExpander != null) {
                                    final String[] files
                                        = res.getStringArray(filesResId);
                                    final String[] titles
                                        = res.getStringArray(titlesResId);
                                    final String[] descriptions
                                        = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes
                                        = res.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistBuilder expander = playlistExpander;
                                    expander.timestamp = sourcePlaylist.timestamp;
                                    expander.loadMode = sourcePlaylist.loadMode;
                                    expander.shuffleMode = sourcePlaylist.shuffleMode;
                                    expander.repeatMode = sourcePlaylist.repeatMode;
                                    futurePlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(futurePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(futurePlaylist);
                        if(futurePlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = futurePlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, futurePlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if(save) {
                            savePlaylist(futurePlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request stops any running load or expansion at once,
        // before it reaches the worker thread's queue
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
