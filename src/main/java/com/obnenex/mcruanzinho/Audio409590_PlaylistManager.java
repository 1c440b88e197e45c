/*
 * An IntentService that handles load, expand and save requests for a Playlist one intent at a time
 * on its worker thread and reports each outcome through local broadcasts. A load reads a file
 * through a Playlist.PlaylistLoader, rejects it as stale when it is older than the requested
 * maximum age, and stores the result in the static loadedPlaylist. An expand rebuilds that stored
 * playlist from four string-array resources with a Playlist.PlaylistBuilder and can then save it,
 * while a save writes loadedPlaylist to a file. Each step records a PlaylistStatus in shared
 * preferences, so the static checks can read it without a service instance. A cancel intent sets
 * flags that the worker checks after its long steps, and expand and save both need loadedPlaylist
 * to be set first.
 */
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
 * Service that loads, expands and saves playlist files
 *
 */
public class Audio409590_PlaylistManager extends IntentService {
	// Actions
    public static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.action.LOAD";
    /**
     * Private, so only code inside this class can build an expand intent; it reads the four
     * resource-id extras and the save-after-expanding flag.
     */
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand on the main thread rather than waiting its turn in the worker
     * queue.
     */
    private static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.action.CANCEL";
	
	// Broadcasts
	public static final String PLAYLIST_ERROR = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.ERROR";
	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT; PLAYLIST_ERROR
	 * carries the status name so receivers can tell which step failed.
	 */
	public static final String PLAYLIST_LOADED = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Intent extras
	public static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.obnenex.mcruanzinho.PlaylistManager.extra.FILENAME";
	/**
	 * A long extra. When it is absent a load uses one day, and a value of 0 or below turns off the
	 * stale check.
	 */
	public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.obnenex.mcruanzinho.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Each id is read with a default of 0 and passed to Resources.getStringArray, which throws
	 * Resources.NotFoundException for an id that names no string array.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.obnenex.mcruanzinho.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.obnenex.mcruanzinho.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.obnenex.mcruanzinho.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.obnenex.mcruanzinho.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
    public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.obnenex.mcruanzinho.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.obnenex.mcruanzinho.PlaylistManager.extra.PLAYLIST_ID";
	
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.obnenex.mcruanzinho.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Private preferences file that holds the last status under STATUS_KEY; setStatus writes it
	 * and getStatus reads it.
	 */
	private static final String PREF_NAME = "com.obnenex.mcruanzinho.Audio409590.PlaylistManager";
	private static final String STATUS_KEY  = "STATUS";
	
	// the playlist that was last loaded or expanded
	private static Playlist loadedPlaylist;
	
	/**
	 *  Creates an intent that loads the given playlist file.
	 */
    static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, Audio409590_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        // a maximum age of 0 disables the check for a stale playlist
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
	// Status Values
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    public static String getPrefix() {
		return "com.obnenex.mcruanzinho.Audio409590.PlaylistManager.";
	}

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread and replaces these objects.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
	/**
	 * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
	 * read their status extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent. Load and expand handling check it after their work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
    
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }    
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	public Audio409590_PlaylistManager() {
		super("Audio409590_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled unless the service status
        // is SAVING, in which case a save in progress is left to finish.
        final boolean isSaving = status == PlaylistStatus.SAVING;

		if (!isSaving && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked here because onHandleIntent takes intents in queue order and would see the
		// cancel only after the current work ended. The cancel intent is still passed to super,
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
            if (builder != null) {
                builder.cancel();
            }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_ERROR); 
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// createLoadIntent passes 0, which turns the age check off; intents without this
				// extra get one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

			    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancel flag wins over a result, including a builder left cancelled by an
				// earlier expand, so the load reports CANCELLED_LOADING even when a playlist was
				// read.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent notifyIntent = new Intent();
					notifyIntent.setAction(PLAYLIST_LOADED); 
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so a receiver can read it through
					// getLoadedPlaylist.
					loadedPlaylist = playlist;
					notifyIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
					notifyIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(notifyIntent);	
				} else {
	                // The status extra carries whatever loadPlaylist left, for example STALE or
	                // NOT_FOUND.
	                Intent notifyIntent = new Intent();
	                notifyIntent.setAction(PLAYLIST_NOT_LOADED);
	                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                notifyIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
	                notifyIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
	                broadcastManager.sendBroadcast(notifyIntent);
				}
			} else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so that a setLoadedPlaylist call during the expand does not
				// change the playlist being rebuilt.
				final Playlist currentPlaylist = loadedPlaylist;
                
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                    return;
                }

                final String originalPlaylistId = currentPlaylist.id;

				// expand the playlist from the resource arrays
				final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// A null filename passes this test. If the flag is set, savePlaylist then rejects
				// the null filename and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder gets the id and className, and the timestamp and modes are
						// copied next, so the expanded playlist keeps the original's settings.
						builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.className);
						if (builder != null) {
							final String[] audioFiles = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] typesArray = res.getStringArray(trackTypesResId);
							builder.timestamp = currentPlaylist.timestamp;
							builder.loadMode = currentPlaylist.loadMode;
							builder.shuffleMode = currentPlaylist.shuffleMode;
							builder.repeatMode = currentPlaylist.repeatMode;
							expandedPlaylist = builder.addTracks(audioFiles, titles, descriptions, typesArray).build();
						}
					}
				}
				
				// if 'expandedPlaylist' is not null, then it contains the new expanded copy of 'currentPlaylist'
				if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
					return;
				} 

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the new playlist before the static field is replaced
                    // and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio409590_PlaylistManager.PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(Audio409590_PlaylistManager.EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Runs on the same worker thread, so the status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
                    // PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
                } 

            } else if (Audio409590_PlaylistManager.ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
                // A null loadedPlaylist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(Audio409590_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME));
            } else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
	}

    /**
     * Creates a fresh loader and reads the file. It returns null and sets a status (ERROR_LOADING,
     * STALE or NOT_FOUND) on failure, except on cancellation, where the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Taken before reading so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                
                final long timestamp = this.loader.timestamp;
                // Example: with a one-day maximum (86,400,000 ms) and a file timestamp 90,000,000
                // ms before now, elapsed exceeds the maximum and the file is STALE. A timestamp
                // later than now gives a negative elapsed, which is also treated as stale.
                final long elapsed = now - timestamp;

                if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                Playlist playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores and broadcasts the playlist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }
	
	/**
	 * Replaces this.loader with one that wraps the playlist. A successful save returns early after
	 * PLAYLIST_SAVED; an invalid argument or an IOException falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
                return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent notifyIntent = new Intent();
				notifyIntent.setAction(Audio409590_PlaylistManager.PLAYLIST_SAVED); 
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                notifyIntent.putExtra(Audio409590_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                broadcastManager.sendBroadcast(notifyIntent);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } 

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
}
