/*
 * Keeps one in-memory AudioCacheMap of audio URLs for the current cache file and coordinates
 * separate worker services through intents sent out and local broadcasts received back. The
 * workers download files, save the map, load it and record downloads into other cache files.
 * Commands arrive through onStartCommand actions or through the CacheBinding methods that a bound
 * client calls. Each download puts the service in the foreground with a progress notification, and
 * when the count of active downloads falls to zero, unsaved changes are written and the foreground
 * is dropped. Maps are handed to the saver and loader through a static registry keyed by cache
 * filename. Every outcome is rebroadcast locally under the AudioCache broadcast actions.
 */
package com.obnenex.mcruanzinho;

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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding  {
    /**
     * Static filename-to-map registry shared by every instance. startSaver passes only a filename
     * in its intent, so the map to write must be reachable here. It is created lazily by
     * registerCacheMap and stays null until the first non-empty filename is registered, so
     * getCacheMap returns null before then.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Holds the URLs whose download outcome this service still waits for; isPending reads it. It
     * is set back to null whenever it becomes empty, so every reader checks for null instead of
     * relying on an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground. requestDownload increments it,
     * and each terminal report for a pending or current-file URL decrements it. It is clamped at
     * zero, and reaching zero saves changes and calls stopForeground.
     */
    private int activeDownloads;
    /**
     * lastChangeTime is stamped on every item state change and on each completed load;
     * lastSaveTime is stamped when the saver confirms. isChangedSinceSave compares the two.
     * Example: a change at 1000 ms and a save confirmed at 1200 ms need no save, but a further
     * change at 1300 ms does.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the cache file whose map is in cacheMap. It stays empty until setCurrentFile or a
     * load switches files. SAVE_CACHE and LOAD_CACHE fall back to it, and download and cancel
     * intents are tagged with it so replies can be matched.
     */
    private String currentFilename = "";
    /**
     * A load to start once the running save reports back, in any of its three outcomes. It is
     * cleared when that load starts.
     */
    private String pendingLoadFilename = "";
    /**
     * Name of the save in flight. It stops a second save of the same file and filters saver
     * replies; a broadcast for any other name is ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. It stops a duplicate startLoader for the same file, and normal
     * loader replies are only accepted for this name.
     */
    private String loadingFilename;

    /**
     * Set in onCreate. It is used by every send method and every receiver registration.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Map currently served to clients. onDestroy sets it to null, which is why the delegating
     * methods check for null.
     */
    AudioCacheMap cacheMap;

    /**
     * Optional bound-client callback, called after the STATUS_CHANGE broadcast on each state
     * change.
     */
    private CacheBinding.Listener listener;

    /**
     * Installed as each map's mapListener to report deletions the map performs. ok true
     * rebroadcasts DELETED with the URL and path; false sends an ERROR that names the file.
     */
    private AudioCacheMap.Listener mapListener = (url, filePath, ok) -> {
        if (ok)
            sendDeleted(url, filePath);
        else
            sendErrorFor(url, getString(R.string.unable_to_delete_file, filePath));
    };

    /**
     * Installed as the current map's statusListener. Each item state change marks the cache as
     * changed, so the next saveIfChanged writes it. The change is then broadcast as STATUS_CHANGE
     * carrying the state's enum name and the URL.
     */
    private CacheBinding.Listener mapChangeListener = (url, state) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnenex.mcruanzinho.extra.STATUS", state.name());
        intent.putExtra("com.obnenex.mcruanzinho.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);

        if (listener != null) {
            listener.onStateChanged(url, state);
        }
    };

    /**
     * Adds or replaces the map under filename, or removes the entry when acm is null. A null or
     * empty filename is ignored in both cases.
     */
    public static void registerCacheMap(String filename, AudioCacheMap acm) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null)
                audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null) {
                if (acm != null)
                    audioCacheMaps.put(filename, acm);
                else
                    audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before anything was ever
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && audioCacheMaps != null)
            return audioCacheMaps.get(filename);
        return null;
    }

    /**
     * The map built here makes cacheMap non-null before onCreate. onCreate still replaces it if it
     * is null or the shared EMPTY map.
     */
    public AudioCacheService() {
        super();
        this.cacheMap = new AudioCacheMap(mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, so clients call the
        // CacheBinding methods directly on the service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. This silent, low-importance
        // "audio_cache" channel, hidden on the lock screen, is the one getNotificationBuilder
        // posts to, so it must exist before startForeground runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // The status listener sends through localBroadcastManager, so it is attached only after
        // that field has been set above.
        cacheMap.statusListener = mapChangeListener;
        // The null checks make each receiver register once per instance. onDestroy unregisters
        // each one and sets it back to null.
        if (downloaderReceiver == null) {
            // FileDownloader broadcast'larını almak için:
            IntentFilter dbfilter = new IntentFilter("com.obnenex.mcruanzinho.FileDownloader.broadcast.DOWNLOADED");
            dbfilter.addAction("com.obnenex.mcruanzinho.FileDownloader.broadcast.DOWNLOADING");
            dbfilter.addAction("com.obnenex.mcruanzinho.FileDownloader.broadcast.PROGRESS");
            dbfilter.addAction("com.obnenex.mcruanzinho.FileDownloader.broadcast.CANCELLED");
            dbfilter.addAction("com.obnenex.mcruanzinho.FileDownloader.broadcast.ERROR");
            dbfilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, dbfilter);
        }
        if (saverReceiver == null) {
            // AudioCacheSaver broadcast'larını almak için:
            IntentFilter csbfilter = new IntentFilter("com.obnenex.mcruanzinho.AudioCacheSaver.broadcast.SAVED");
            csbfilter.addAction("com.obnenex.mcruanzinho.AudioCacheSaver.broadcast.CANCELLED");
            csbfilter.addAction("com.obnenex.mcruanzinho.AudioCacheSaver.broadcast.ERROR");
            csbfilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, csbfilter);
                // Marks no save as in progress, so the first startSaver for any file is not
                // blocked.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // AudioCacheLoader broadcast'larını almak için:
            IntentFilter clbfilter = new IntentFilter("com.obnenex.mcruanzinho.AudioCacheLoader.broadcast.LOADED");
            clbfilter.addAction("com.obnenex.mcruanzinho.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            clbfilter.addAction("com.obnenex.mcruanzinho.AudioCacheLoader.broadcast.CANCELLED");
            clbfilter.addAction("com.obnenex.mcruanzinho.AudioCacheLoader.broadcast.ERROR");
            clbfilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, clbfilter);
                // Marks no load as in progress, so the first startLoader for any file is not
                // blocked.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // AudioCacheUpdater broadcast'larını almak için:
            IntentFilter cubfilter = new IntentFilter("com.obnenex.mcruanzinho.AudioCacheUpdater.broadcast.SAVED");
            cubfilter.addAction("com.obnenex.mcruanzinho.AudioCacheUpdater.broadcast.CANCELLED");
            cubfilter.addAction("com.obnenex.mcruanzinho.AudioCacheUpdater.broadcast.ERROR");
            cubfilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, cubfilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; an unmatched action does nothing. START and SET_ITEM have no
        // effect beyond the service being started.
        String action = intent.getAction();
        if (action.equals("com.obnenex.mcruanzinho.AudioCache.action.START")) {
            // yeni servis. hiçbirşey yapmıyoruz.
        }
        else if (action.equals("com.obnenex.mcruanzinho.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFilename. If both are empty, the
            // name stays empty and startSaver ignores it.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // With ONLY_IF_CHANGED true, the save runs only if something changed after the last
            // confirmed save. Without it the save always runs, though startSaver still skips a
            // file that is already being saved.
            if (!intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
                saveCache(filename);
        }
        else if (action.equals("com.obnenex.mcruanzinho.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");

            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // Same fallback as for saving. startLoader ignores an empty name and a file that is
            // already loading.
            startLoader(filename);
        }
        else if (action.equals("com.obnenex.mcruanzinho.AudioCache.action.SET_ITEM")) {
            // burada hiçbirşey yapmıyoruz.
        }
        else if (action.equals("com.obnenex.mcruanzinho.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", false);
            // Forwarded to the downloader. The DOWNLOADED handler fires the PendingIntent found in
            // that broadcast when its AUTOPLAY extra is true.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY_INTENT");

            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.obnenex.mcruanzinho.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI");

            deleteCached(fromUri);
        }
        // Not sticky: after killing the service, the system does not recreate it unless new start
        // intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches a map being torn down.
        // saveIfChanged then needs cacheMap still set, because startSaver returns early on a null
        // map; only after that are the listeners detached and the map dropped.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Called after the last download ends and on destroy. startSaver still skips the save when
     * currentFilename is empty or a save of that file is already running.
     */
    private void saveIfChanged() {
        // bekleyen değişiklikler varsa kaydet
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * receiver indirme işlemleri için
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader replies. A broadcast concerns this service if it was tagged with
         * the current cache filename or its URL is an item of the current map. Other broadcasts
         * are ignored, except that any DOWNLOADED not tagged with the current file is also
         * forwarded to the updater. DOWNLOADED, CANCELLED and ERROR each end a download: the URL
         * leaves the pending set, and activeDownloads drops when the URL was pending or current.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was tagged with the same filename that is current now. A
            // missing tag counts as not current.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.obnenex.mcruanzinho.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String srcUrl = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI");
                // A broadcast for another cache file whose URL is unknown to this map is dropped.
                if (srcUrl == null || srcUrl.length() == 0 || (!isCurrent && !cacheMap.hasItem(srcUrl)))
                    return;

                String file = intent.getStringExtra("com.obnenex.mcruanzinho.extra.TO_PATH");
                cacheMap.setState(srcUrl, CacheItem.CacheState.DOWNLOADING);
                // Recorded as pending so isPending and the terminal handlers treat this URL as
                // awaited.
                addPendingDownload(srcUrl);


                // bilgilendiriyoruz:
                sendDownloading(srcUrl, file);
            }

            if ("com.obnenex.mcruanzinho.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String srcUrl = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI");
                if (srcUrl == null || srcUrl.length() == 0)
                    return;

                if (isCurrent || cacheMap.hasItem(srcUrl)) {
                    String file = intent.getStringExtra("com.obnenex.mcruanzinho.extra.TO_PATH");

                    cacheMap.setStale(srcUrl, true);
                    cacheMap.setState(srcUrl, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // Computed before the URL is removed from pendingDownloads below, because
                    // isPending would return false afterwards.
                    boolean pending = (isCurrent || isPending(srcUrl));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    sendDownloaded(srcUrl, file);
                    if (pending) {
                        --activeDownloads;

                        // Clamps the count at zero. Example: count 1 and two reports for the
                        // current file. The first report takes it to 0, saves and stops the
                        // foreground; the second takes it to -1, which is reset to 0, and it saves
                        // again only if something changed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            // Passing true also removes the progress notification, which was
                            // posted under the same id that startForeground used.
                            stopForeground(true);
                        }
                    }
                }

                // başka bir önbellek dosyasına ait indirmeyi AudioCacheUpdater kaydeder
                if (!isCurrent) {
                    // For a download tagged with another cache file, the updater gets all original
                    // extras plus the filename, key and path. Its SAVED, CANCELLED and ERROR
                    // replies come back to AudioCacheUpdaterReceiver.
                    String path = intent.getStringExtra("com.obnenex.mcruanzinho.extra.TO_PATH");

                    if (cacheFilename != null && !cacheFilename.isEmpty()
                            && srcUrl != null && !srcUrl.isEmpty()
                            && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.obnenex.mcruanzinho.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.obnenex.mcruanzinho.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.obnenex.mcruanzinho.extra.KEY", srcUrl);
                        updaterIntent.putExtra("com.obnenex.mcruanzinho.extra.PATH", path);
                        // On API 26 and later this starts a foreground service, which must then
                        // call startForeground; on older versions ContextCompat falls back to
                        // startService.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.obnenex.mcruanzinho.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String srcUrl = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI");
                if (srcUrl == null || srcUrl.length() == 0 || (!isCurrent && !cacheMap.hasItem(srcUrl)))
                    return;

                // The state becomes CANCELLED even when the URL was not pending; only the counter
                // and pending-set update depend on pending.
                cacheMap.setState(srcUrl, CacheItem.CacheState.CANCELLED);

                boolean pending = (isCurrent || isPending(srcUrl));
                if (pending) {
                    // dismiss:
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            if ("com.obnenex.mcruanzinho.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String srcUrl = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI");
                if (srcUrl == null || srcUrl.length() == 0 || (!isCurrent && !cacheMap.hasItem(srcUrl)))
                    return;

                // Both extras default to 0 when they are absent.
                long received = intent.getLongExtra("com.obnenex.mcruanzinho.extra.PROGRESS_BYTES", 0);
                long length = intent.getLongExtra("com.obnenex.mcruanzinho.extra.TOTAL_BYTES", 0);

                String fileName = "";
                String path = intent.getStringExtra("com.obnenex.mcruanzinho.extra.TO_PATH");
                if (path != null) {
                    fileName = path;
                    // Keeps the text after the last '/' or, if there is none, after the last '\'.
                    // Example: "/data/cache/a1.mp3" shows as "a1.mp3". A path without any
                    // separator is shown whole.
                    int slash = fileName.lastIndexOf('/');
                    if (slash < 0)
                        slash = path.lastIndexOf('\\');
                    if (slash >= 0)
                        fileName = fileName.substring(slash + 1);
                }

                // The shared builder is reused, so each update overwrites the text and progress of
                // the single notification under the id that startForeground also uses.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) length, (int) received, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.obnenex.mcruanzinho.FileDownloader.broadcast.ERROR".equals(action)) {
                String srcUrl = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI");
                if (srcUrl == null || srcUrl.length() == 0 || (!isCurrent && !cacheMap.hasItem(srcUrl)))
                    return;

                cacheMap.setState(srcUrl, CacheItem.CacheState.ERROR);

                // hata mesajını bildir:
                String errorMessage = intent.getStringExtra("com.obnenex.mcruanzinho.extra.ERROR_MESSAGE");
                // Passes on the downloader's message when one is given; otherwise the ERROR
                // broadcast carries an empty message.
                if (errorMessage != null && errorMessage.length() > 0)
                    sendError(errorMessage);
                else
                    sendError();

                boolean pending = (isCurrent || isPending(srcUrl));
                if (pending) {
                    // dismiss:
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * receiver kaydetme işlemleri için
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Replies only count when they name savingFilename. SAVED also stamps lastSaveTime, which
         * makes isChangedSinceSave false until the next change. Each of the three outcomes clears
         * savingFilename, so that file can be saved again, and then starts any load waiting in
         * pendingLoadFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obnenex.mcruanzinho.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null) {
                        if (pendingLoadFilename.length() > 0) {
                            startLoader(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }

            if ("com.obnenex.mcruanzinho.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null) {
                        if (pendingLoadFilename.length() > 0) {
                            startLoader(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }

            if ("com.obnenex.mcruanzinho.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";

                    if (pendingLoadFilename != null) {
                        if (pendingLoadFilename.length() > 0) {
                            startLoader(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * receiver yükleme işlemleri için
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles two kinds of load. A normal load, started by startLoader, is accepted only for
         * loadingFilename and switches the service to that file. A reply carrying MERGE_AND_DELETE
         * true, as requested by requestLoadAndMerge, goes through the merge branches instead.
         * There, the current map is merged into the loaded one, that map replaces it under
         * currentFilename, and the merged file is deleted and flagged not found.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obnenex.mcruanzinho.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean ok = false;

                    if (filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under the loaded name.
                            // If none is registered, nothing changes and no LOADED broadcast is
                            // sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.mapListener = mapListener;
                                map.statusListener = mapChangeListener;

                                // The old map's entries go into the loaded map before it takes the
                                // current slot. It is then registered under currentFilename, so
                                // later saves write the merged result to the current file.
                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);
                                cacheMap = map;

                                registerCacheMap(currentFilename, cacheMap);

                                // dosyayı çalışma alanından sil.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                // The file is deleted on a background task, and its result is
                                // ignored.
                                if (file.exists())
                                    new FileDeleteTask(success -> {
                                    }).execute(filePath);

                                // bir daha denenmesin
                                markNotFound(AudioCacheService.this, filename);

                                // The merged file's entry is dropped, so the map is reachable only
                                // under the current name.
                                registerCacheMap(filename, null);
                                ok = true;
                            }
                        }
                    }
                    if (ok) {
                        // Stamped so the merged map counts as unsaved and the next saveIfChanged
                        // writes it.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                    }
                }
                else {
                    if (filename.equals(loadingFilename)) {
                        // With verify true, the previous map is merged into the loaded one when
                        // they differ. If no map is registered, switchToFile's startLoader call
                        // returns early, because loadingFilename still equals filename until it is
                        // cleared below.
                        switchToFile(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";

                        lastChangeTime = System.currentTimeMillis();

                        sendLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            if ("com.obnenex.mcruanzinho.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.obnenex.mcruanzinho.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.MERGE_AND_DELETE", false);
                // Flagging the name stops requestLoadAndMerge from asking for this file again. A
                // normal load instead reports a generic error.
                if (mergeAndDelete) {
                    // bir daha denenmesin
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }

            if ("com.obnenex.mcruanzinho.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // birleştirme yüklemesinde hata bildirilmez
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }

            }
        }
    }

    /**
     * receiver güncelleme işlemleri için
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED fires the autoplay intent if requested and broadcasts DOWNLOADED whether or
            // not the URL is pending. Only a pending URL releases its slot in activeDownloads,
            // which may end the foreground. CANCELLED and ERROR release the slot without any
            // broadcast.
            if ("com.obnenex.mcruanzinho.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String srcUrl = intent.getStringExtra("com.obnenex.mcruanzinho.extra.KEY");
                if (srcUrl == null || srcUrl.length() == 0)
                    return;
                String path = intent.getStringExtra("com.obnenex.mcruanzinho.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored) {

                        }
                    }
                }

                if (isPending(srcUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    sendDownloaded(srcUrl, path);

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                else {
                    sendDownloaded(srcUrl, path);
                }
            }
            else if ("com.obnenex.mcruanzinho.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String srcUrl = intent.getStringExtra("com.obnenex.mcruanzinho.extra.KEY");
                if (srcUrl == null || srcUrl.length() == 0)
                    return;

                if (isPending(srcUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.obnenex.mcruanzinho.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String srcUrl = intent.getStringExtra("com.obnenex.mcruanzinho.extra.KEY");
                if (srcUrl == null || srcUrl.length() == 0)
                    return;

                if (isPending(srcUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(srcUrl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void saveCache(String filename) {
        // Always passes the current map, even when filename names another file, as it can when
        // SAVE_CACHE carries an explicit FILENAME.
        startSaver(filename, cacheMap);
    }

    private boolean isChangedSinceSave() {
        // Strictly greater, so a change and a save stamped in the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void startSaver(String filename, AudioCacheMap acm) {
        // Rejects an empty name, a null map and a second save of the file already being saved.
        // Starting a save of a different file overwrites savingFilename, so from then on only the
        // newer save's replies are matched.
        if (filename == null || filename.length() == 0 || acm == null || filename.equals(savingFilename))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        // saver burayı alıyor
        registerCacheMap(filename, acm);

        intent.putExtra("com.obnenex.mcruanzinho.extra.FILENAME", filename);
        // Set before starting the saver, so a reply can never arrive before the name it is matched
        // against.
        savingFilename = filename;

        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    private void switchToFile(String filename, boolean verify) {
        // With no registered map, installs a new empty map under filename and starts loading it;
        // the result arrives as LOADED. Otherwise it adopts the registered map, merging the
        // previous current map into it first when verify is true. In both cases currentFilename
        // changes immediately, even while the load is still running.
        AudioCacheMap acm = getCacheMap(filename);

        if (acm == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapChangeListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            acm.mapListener = mapListener;
            acm.statusListener = mapChangeListener;
            if (verify && cacheMap != null) {
                if (acm != cacheMap)
                    acm.mergeFrom(cacheMap);
            }
            cacheMap = acm;
        }
        currentFilename = filename;
    }

    final void startLoader(String filename) {
        // A second request for the file already loading is ignored. A request for a different file
        // replaces loadingFilename, so the earlier load's replies are then ignored. The loader is
        // started with plain startService, unlike the saver.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.obnenex.mcruanzinho.extra.FILENAME", filename);
        // Set before starting the loader so the receiver can match the reply.
        loadingFilename = filename;

        startService(intent);

        if (filename.equals(pendingLoadFilename))
            pendingLoadFilename = "";
    }

    public final void setStatus(String url, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(url, state);
    }

    public final boolean deleteCached(final String url) {
        // Returns false when there is no map, the URL is empty, the device is offline or the URL
        // is not cached. For an existing file, deletion runs on a task, true is returned at once,
        // and the outcome is broadcast as DELETED or ERROR. A missing file resets the item to
        // READY and not stale with no broadcast. An empty path returns true and changes nothing.
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!NetworkState.isOnline())
                return false;
            if (cacheMap.isInCache(url)) {
                final String path = cacheMap.getFilePath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(success -> {
                            if (success) {
                                cacheMap.setStale(url, false);
                                cacheMap.setState(url, CacheItem.CacheState.READY);
                                sendDeleted(url, path);
                            } else {
                                sendErrorFor(url, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                        return true;
                    }
                    cacheMap.setStale(url, false);
                    cacheMap.setState(url, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    final void sendError() {
        // Sends the ERROR broadcast with an empty message.
        sendError("");
    }

    final void sendError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnenex.mcruanzinho.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendErrorFor(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnenex.mcruanzinho.extra.ERROR_MESSAGE", message);
        // Unlike sendError, this names the item's URL in the FILE extra.
        intent.putExtra("com.obnenex.mcruanzinho.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnenex.mcruanzinho.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnenex.mcruanzinho.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnenex.mcruanzinho.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDownloading(String url, String file) {
        Intent intent = new Intent();
        intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", url);
        intent.putExtra("com.obnenex.mcruanzinho.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String url, String file) {
        Intent intent = new Intent();
        intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", url);
        intent.putExtra("com.obnenex.mcruanzinho.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setStale(String url, boolean stale) {
        if (cacheMap != null)
            cacheMap.setStale(url, stale);
    }

    // --------- AudioCacheMap içindeki metodları delege ediyoruz ---------
    public final String getFilePath(String filenameOrUrl) {
        // Returns "" rather than null when there is no map.
        if (cacheMap != null)
            return cacheMap.getFilePath(filenameOrUrl);
        return "";
    }

    @Override
    public final boolean isInCache(String url) {
        if (cacheMap != null)
            return cacheMap.isInCache(url);
        return false;
    }

    @Override
    public final boolean hasItem(String url) {
        if (cacheMap != null)
            return cacheMap.hasItem(url);
        return false;
    }
    // ---------------------------------------------------------------------

    @Override
    public final CacheItem getCacheItem(String url) {
        // Returns CacheItem.empty() instead of null when there is no map.
        if (cacheMap != null)
            return cacheMap.getItem(url);
        return CacheItem.empty();
    }

    @Override
    public final void setCurrentFile(String filename) {
        // filename must not be null. Switching away from a named file registers and saves the old
        // map before switchToFile replaces cacheMap, and the new file's map is adopted without
        // merging. When no file was named yet, the unnamed map's entries are merged into the new
        // file's map. Asking for the current file does nothing. Example: current "a",
        // setCurrentFile("b") saves "a", then adopts or loads "b".
        if (filename.length() > 0) {
            if (cacheMap == null || !filename.equals(currentFilename)) {
                if (cacheMap != null) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // burayı kaydediyoruz
                        registerCacheMap(currentFilename, cacheMap);
                        saveCache(currentFilename);
                        switchToFile(filename, false);
                    }
                    else
                        switchToFile(filename, true);
                }
                else {
                    switchToFile(filename, false);
                }
            }
        }
    }

    final boolean isPending(String url) {
        // False for a null URL or when nothing is pending.
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. It is ongoing, alerts only once and shows no timestamp; the
        // PROGRESS handler fills in its text and progress.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean download(final String url) {
        // Requests a download with no overwrite and no autoplay.
        return requestDownload(url, false, false, null);
    }

    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(url);
            // Only a QUEUED or DOWNLOADING item is cancelled. The cancel request carries the URL,
            // a timestamp and the current file tag, and this service changes the item's state only
            // when a CANCELLED broadcast comes back.
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.obnenex.mcruanzinho.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", url);
                intent.putExtra("com.obnenex.mcruanzinho.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obnenex.mcruanzinho.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean requestDownload(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already awaited returns true without starting a second download.
        if (isPending(url))
            return true;

        if (cacheMap != null && url != null && url.length() > 0) {
            // Without overwrite, an item whose cached file still exists is set READY and announced
            // with ALREADY_IN_CACHE. If the file is missing, the download proceeds.
            if (!overwrite && cacheMap.isInCache(url)) {
                String path = cacheMap.getFilePath(url);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", url);
                    intent.putExtra("com.obnenex.mcruanzinho.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Offline, or with no map or URL, the method returns false and changes no state.
            if (NetworkState.isOnline()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                // Counted before entering the foreground. Example: two requests make it 2; the
                // first DOWNLOADED makes it 1 and the service stays in the foreground; the second
                // makes it 0, which saves and stops the foreground.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setState(url, CacheItem.CacheState.QUEUED);

                File cacheDir = new File(cacheMap.getDirectory());
                // Creates the cache directory if it is missing; the result is not checked.
                cacheDir.mkdirs();

                String path = cacheMap.createFilePath(url);
                // The path is stored in the map before the intent reads it back with getFilePath.
                cacheMap.setFilePath(url, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", url);
                intent.putExtra("com.obnenex.mcruanzinho.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.obnenex.mcruanzinho.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.obnenex.mcruanzinho.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.obnenex.mcruanzinho.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    intent.putExtra("com.obnenex.mcruanzinho.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.obnenex.mcruanzinho.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.obnenex.mcruanzinho.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // Marking the URL pending makes repeat requests return true early.
                addPendingDownload(url);
                return true;
            }
        }

        return false;
    }

    private void addPendingDownload(String url) {
        // Created lazily because the set is discarded whenever it empties.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(url);
    }


    final void sendDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.obnenex.mcruanzinho.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obnenex.mcruanzinho.extra.FROM_URI", url);
        intent.putExtra("com.obnenex.mcruanzinho.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void requestLoadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.obnenex.mcruanzinho.extra.FILENAME", filename);
                    intent.putExtra("com.obnenex.mcruanzinho.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Stores a "notfound_" flag for the name in the private preferences file "AudioCacheService",
     * written asynchronously with apply. No code in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

}
