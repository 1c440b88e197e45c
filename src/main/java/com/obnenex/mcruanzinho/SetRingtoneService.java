/*
 * Handles each request on the IntentService worker thread. It reads the track, asset folder and
 * sound type from the extras, opens the audio through open, and inserts a MediaStore audio row
 * flagged for that type. It then copies the bytes into that row and makes it the default sound for
 * the type. Whatever happens, a local broadcast with action PREFIX plus RINGTONE_SET or ERROR
 * reports the outcome.
 */
package com.obnenex.mcruanzinho;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the public folder of that type,
 * enters it in MediaStore and makes it the default sound.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the extra names and of the result broadcast actions.
     */
    private static final String PREFIX = "com.obnenex.mcruanzinho.SetRingtoneService.";


    public SetRingtoneService() {
        super("SetRingtoneService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless every step below completes without throwing.
        String result = "ERROR";
        try {
            final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing type means ringtone. Any value other than notification or alarm gets the
            // ringtone folder and flag, but is passed unchanged to setActualDefaultRingtoneUri.
            final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            final boolean notification = type == RingtoneManager.TYPE_NOTIFICATION;
            final boolean alarm = type == RingtoneManager.TYPE_ALARM;
            final String folderName = notification ? Environment.DIRECTORY_NOTIFICATIONS
                    : alarm ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last segment, e.g. ".../songs/tune.mp3" gives "tune.mp3",
            // whose extension also yields the guessed MIME type.
            final String name = Uri.parse(item.url).getLastPathSegment();
            try (InputStream in = open(item, folder)) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(notification ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                           : alarm ? MediaStore.Audio.AudioColumns.IS_ALARM
                           : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                // from Android 10 on MediaStore chooses the file in the folder; before, the app does
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                }
                else {
                    final File dir = Environment.getExternalStoragePublicDirectory(folderName);
                    // The result is ignored; mkdirs returns false when the folder already exists.
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
                }
                final ContentResolver resolver = getContentResolver();
                final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri, "w")) {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Runs only after the copy's output stream has been closed, so the default points
                // at a complete file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            result = "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, including a null item or URL, leaves result as ERROR and
            // still reaches the broadcast.
            e.printStackTrace();
        }
        final Intent broadcast = new Intent(PREFIX + result);
        // Receivers' intent filters must list the default category for this broadcast to match
        // them.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }


    // the bundled asset, the cached copy of a remote file, or its URL
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is joined to the folder when one is given, e.g. folder "sounds" and
            // url "a.mp3" open "sounds/a.mp3".
            return getAssets().open((folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url);
        }
        // The cache map may be null, and then the remote URL is read directly.
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isInCache(item.url)) {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        // Neither an asset nor cached, so the file is streamed from the network.
        return new URL(item.url).openStream();
    }
}
