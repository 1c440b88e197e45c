/*
 * Persists the in-memory cache map that AudioCacheService holds for the FILENAME extra, running as
 * a foreground IntentService. It reports SAVED or ERROR through a local broadcast that carries the
 * same FILENAME. ERROR covers both an unregistered name and a failed write, and the write goes
 * through AudioCacheMap.write's temporary file.
 */
package com.obnenex.mcruanzinho;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's files.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * onStartCommand runs on the main thread for each start, before the intent is queued for
     * onHandleIntent, so the notification is up before the worker begins. Id 1 keeps it apart from
     * AudioCacheUpdater's id 2.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            }
        }
        catch (IOException ignored) {

        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obnenex.mcruanzinho.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.obnenex.mcruanzinho.extra.FILENAME", filename));
    }
}
