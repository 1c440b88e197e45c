/*
 * Background IntentService that loads playlists, expands the current one from string-array
 * resources, and saves them, reporting each outcome through local broadcasts. Intents run one at a
 * time in onHandleIntent, and the action string picks the branch. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences under STATUS, so the
 * static status helpers can query it from any ContextWrapper. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE then use as their source. A CANCEL
 * intent is caught in onStartCommand and flags the loader and builder in use.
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

public class Audio408599_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by static callers; replaced after a successful load or expand, or
   * through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread, hence
   * volatile.
   */
  private volatile boolean cancelled;
  /**
   * The loader and builder in use are kept so that onStartCommand and onDestroy can cancel them
   * from another thread.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader playlistIo;
  /**
   * In-memory copy of the last value written by setStatus; broadcastError and the not-loaded
   * broadcast read their status name from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name given to super names the IntentService worker thread.
   */
  public Audio408599_PlaylistManager()
  {
    super("Audio408599_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a max age of 0, which turns off the staleness check in loadPlaylist,
   * so loads started this way never report STALE.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.example.musicplayer.Audio408599.PlaylistManager.action.LOAD", null, context, Audio408599_PlaylistManager.class);
    intent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.example.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the stored playlist only when the loader neither cancelled nor failed and the
   * timestamp is within maxAgeMillis. Otherwise it returns null after setting STALE, ERROR_LOADING
   * or NOT_FOUND. A cancelled load returns null with no status change, and onHandleIntent then
   * records CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistIo = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistIo != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // now is read before load, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        this.playlistIo.load(this, fileName);
        if ((!this.playlistIo.isCancelled()) && (!this.playlistIo.isFailed()))
        {
          // Example: with maxAgeMillis of one day (86,400,000) and a timestamp two days old, age
          // is 172,800,000, so STALE is set and null is returned; with maxAgeMillis 0 the check is
          // skipped.
          long age = now - this.playlistIo.timestamp;
          // A stored playlist older than the allowed age (or dated in the future) is stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // AudioService is told of the loaded playlist here, before onHandleIntent stores it in
          // currentPlaylist and broadcasts.
          playlist = this.playlistIo.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.playlistIo.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads the status from preferences, not from the field, so activities with no service instance
   * see the worker's last committed state. Gives UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.example.musicplayer.Audio408599.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getPrefix()
  {
    return "com.example.musicplayer.Audio408599.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED with the file name. A null
   * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistIo = new Playlist.PlaylistLoader(playlist);
      if (this.playlistIo == null)
        return;
      try
      {
        this.playlistIo.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so once this returns the static getStatus readers see the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.example.musicplayer.Audio408599.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status sent is the current field value, so setStatus must run first. The file name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    String statusName = this.status.name();
    errorIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.STATUS", statusName);
    if (fileName != null)
      errorIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * This check and the two below read the persisted status, so they reflect the latest setStatus
   * from any instance.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  /**
   * The broadcaster is created before any intent is handled, since every outcome path sends
   * through it.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * While the status is SAVING, the loader is left unflagged. Otherwise a loading or saving loader
   * is marked CANCELLED, and a running or pending builder is cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistIo != null) && ((this.playlistIo.isLoading()) || (this.playlistIo.isSaving())))
      this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Dispatches on the action. LOAD reads a file, EXPAND rebuilds the current playlist from
   * resources and may save it, and SAVE writes the current playlist. Each path ends with a status
   * write and a broadcast.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.example.musicplayer.Audio408599.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME");
      // Without this extra, maxAge defaults to one day; createLoadIntent passes 0 instead.
      long maxAge = intent.getLongExtra("com.example.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist loaded = loadPlaylist(fileName, maxAge);
        // The result counts only if no CANCEL intent arrived and neither the loader nor the
        // builder is cancelled. Otherwise CANCELLED_LOADING is recorded and an error is broadcast,
        // even when a playlist was loaded.
        if ((!this.cancelled) && ((this.playlistIo == null) || (!this.playlistIo.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (loaded != null)
          {
            if (loaded != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist see the new list.
              currentPlaylist = loaded;
              loadedIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
              this.broadcaster.sendBroadcast(loadedIntent);
            }
            return;
          }
          // A null result sends PLAYLIST_NOT_LOADED with the status loadPlaylist set, which lets
          // receivers tell STALE from NOT_FOUND or ERROR_LOADING.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME", fileName);
          this.broadcaster.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // A missing or empty file name is reported as ERROR_LOADING.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.example.musicplayer.Audio408599.PlaylistManager.action.EXPAND".equals(action))
    {
      // Expanding rebuilds currentPlaylist from four parallel string-array resources whose ids
      // arrive in the intent, keeping the source's id and class name.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        boolean saveAfterExpanding = false;
        // Each of the four ids must name a string-array resource, since getStringArray throws
        // Resources.NotFoundException for an unknown id.
        int filesResId = intent.getIntExtra("com.example.musicplayer.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.example.musicplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.example.musicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.example.musicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME");
        // Saving afterwards needs the flag and a name that is not empty. A missing name passes
        // this test and is then rejected in savePlaylist with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.example.musicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expanded;
        // A CANCEL that arrived before the work started stops here with CANCELLED_EXPANDING.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistBuilder(source.id, source.className);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The source's timestamp and load, shuffle and repeat modes are copied before
              // addTracks, so the built playlist keeps them.
              Playlist.PlaylistBuilder builder = this.expander;
              builder.timestamp = source.timestamp;
              builder.loadMode = source.loadMode;
              builder.shuffleMode = source.shuffleMode;
              builder.repeatMode = source.repeatMode;
              expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // A builder cancelled during addTracks or build throws away its result, even a non-null
        // one.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // On success the status is set and AudioService is told before currentPlaylist is replaced
        // and PLAYLIST_EXPANDED is sent. The optional save runs last, with its own status and
        // broadcast.
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.example.musicplayer.Audio408599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.example.musicplayer.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcaster.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // With no current playlist, the error broadcast carries neither a file name nor a playlist
      // id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.example.musicplayer.Audio408599.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVE writes the static currentPlaylist; a null playlist or a missing name gives
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.example.musicplayer.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.example.musicplayer.Audio408599.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an earlier
   * intent is still running in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.example.musicplayer.Audio408599.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistIo != null)
        this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf asks the service to stop once the cancel flags are set.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
