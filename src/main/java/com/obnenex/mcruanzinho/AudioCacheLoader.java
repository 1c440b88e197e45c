/*
 * Loads one saved cache map on the IntentService worker thread and publishes it through
 * AudioCacheService's static registry. It then reports the outcome as a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. The reply carries the same FILENAME and echoes
 * the request's MERGE_AND_DELETE flag (false when absent), so the receiver can decide what to do
 * with the new map.
 */
package com.obnenex.mcruanzinho;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME of the app's files and registers the map with AudioCacheService before it
 * broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obnenex.mcruanzinho.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registration happens only after read() returns, and read() builds its map locally,
            // so a failed read never registers a partly filled map.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // Sent for every outcome, so a receiver waiting on this filename always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obnenex.mcruanzinho.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.obnenex.mcruanzinho.extra.FILENAME", filename)
                        .putExtra("com.obnenex.mcruanzinho.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.MERGE_AND_DELETE", false)));
    }
}
