/*
 * Records one finished download in a named cache map and saves that map to its file. It works on
 * the map that AudioCacheService has registered under the name, if there is one, and otherwise on
 * one read from the file or a new empty map. The entry gets the PATH extra as its file path, the
 * stale flag and the DOWNLOADED state, so isInCache counts it as cached. The reply broadcast,
 * ending in SAVED or ERROR, repeats every extra of the request.
 */
package com.obnenex.mcruanzinho;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the service's
 * current one: in its map when that is registered, and in the file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.obnenex.mcruanzinho.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            // Each setter notifies the map's status listener, if any, so observers of a registered
            // map see three changes; the state is set last, so the final notification says
            // DOWNLOADED.
            map.setFilePath(url, intent.getStringExtra("com.obnenex.mcruanzinho.extra.PATH"));
            map.setStale(url, true);
            map.setState(url, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        }
        catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obnenex.mcruanzinho.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
