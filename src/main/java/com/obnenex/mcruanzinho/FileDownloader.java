/*
 * Copies a URL's body into a local file through a temporary ".part" file, and reports each stage
 * as a local broadcast carrying the request's extras. onStartCommand records cancel requests in
 * cancelTimes on the calling thread. onHandleIntent runs the downloads on the worker thread and
 * reads that map before connecting and after every read block, which is why the map is concurrent.
 * A request normally broadcasts DOWNLOADING, then PROGRESS repeatedly, and ends with DOWNLOADED,
 * CANCELLED or ERROR. An existing target without OVERWRITE yields DOWNLOADED alone.
 */
package com.obnenex.mcruanzinho;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request after the other. A CANCEL is taken at once in
 * onStartCommand: the running download stops at its next block, a queued one does not start.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.obnenex.mcruanzinho.FileDownloader.action.CANCEL";

    // url → TIMESTAMP of its last CANCEL: the downloads of that url requested until then are cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This runs before the intent is queued, so a cancel time is stored even while another
     * download holds the worker. The CANCEL intent is still passed to super and queued;
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI"),
                    intent.getLongExtra("com.obnenex.mcruanzinho.extra.TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents arrive here too, because super queues every intent it is given.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        File target = new File(intent.getStringExtra("com.obnenex.mcruanzinho.extra.TO_PATH"));
        // Bytes go to the ".part" file and are renamed only when complete, so an existing target
        // means a finished download; the check just below relies on that.
        File part = new File(target.getPath() + ".part");
        try {
            if (target.exists() && !intent.getBooleanExtra("com.obnenex.mcruanzinho.extra.OVERWRITE", false)) {
                send("DOWNLOADED", intent);
                return;
            }
            // Checked before any broadcast, so a request cancelled while still queued goes
            // straight to CANCELLED without ever sending DOWNLOADING.
            checkCancelled(intent);
            send("DOWNLOADING", intent);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.obnenex.mcruanzinho.extra.ACCEPT_HEADER"));
            // Any status outside 200–299 fails; for example 404 / 100 is 4, and the message
            // becomes "404 Not Found".
            if (connection.getResponseCode() / 100 != 2) {
                IOException refused = new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                connection.disconnect();
                throw refused;
            }
            // "text/html; charset=utf-8" becomes "text/html". A missing header becomes the text
            // "null" through String.valueOf.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.obnenex.mcruanzinho.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("unacceptable content type " + type);

            // getContentLength gives -1 when the length is unknown, so a total of 0 means unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long received = 0;
            // A start value of 0 makes the first block send PROGRESS at once; later ones come at
            // least 500 ms apart.
            long progressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Checked after each read returns, so a cancel takes effect only once the next
                    // block arrives or the stream ends.
                    checkCancelled(intent);
                    out.write(buffer, 0, count);
                    received += count;
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        send("PROGRESS", new Intent(intent)
                                .putExtra("com.obnenex.mcruanzinho.extra.PROGRESS_BYTES", received)
                                .putExtra("com.obnenex.mcruanzinho.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (!part.renameTo(target))
                throw new IOException("cannot write " + target);
            send("DOWNLOADED", intent);
        }
        catch (IOException e) {
            // Only the partial file is removed; a target from an earlier download is left as it
            // was.
            part.delete();
            // The outcome depends on cancelTimes, not on the exception, so an I/O failure after a
            // cancel is also reported as CANCELLED.
            if (isCancelled(intent))
                send("CANCELLED", intent);
            else
                send("ERROR", new Intent(intent).putExtra("com.obnenex.mcruanzinho.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    /**
     * A cancel covers requests stamped at or before it. A cancel at 2000 stops a request stamped
     * 1500 but not one stamped 2500. Both stamps default to 0, so an unstamped cancel covers an
     * unstamped request.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.obnenex.mcruanzinho.extra.FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra("com.obnenex.mcruanzinho.extra.TIMESTAMP", 0);
    }

    private void checkCancelled(Intent request) throws IOException {
        if (isCancelled(request))
            throw new IOException("cancelled");
    }

    /**
     * Broadcasts FileDownloader.broadcast.NAME with every extra of the request.
     */
    private void send(String name, Intent request) {
        // putExtras copies every extra of the request, so receivers get FROM_URI, TO_PATH and the
        // rest unchanged.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.obnenex.mcruanzinho.FileDownloader.broadcast." + name)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request));
    }
}
