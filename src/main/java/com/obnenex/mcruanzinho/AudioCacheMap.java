/*
 * Holds the per-URL cache records of one cache file behind the instance's monitor, so
 * AudioCacheService's threads and the loader, saver and updater services can read and change them
 * at the same time. Setters create the record on first use through item(), then tell
 * statusListener the record's state. Readers get the shared empty record instead of null. write()
 * and read() store the map as a versioned binary stream, and the path helpers resolve relative
 * file names against the audio directory on external storage.
 */
package com.obnenex.mcruanzinho;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The url → CacheItem map of one cache file, shared by AudioCacheService and its worker threads.
 */
public class AudioCacheMap {
    public interface Listener {
        void onFileDeleted(String url, String filePath, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * write() puts this first, and read() rejects a file whose first int differs.
     */
    private static final int VERSION = 1;

    private final Map<String, CacheItem> items = new HashMap<>();
    public CacheBinding.Listener statusListener;
    public Listener mapListener;

    public AudioCacheMap(Listener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL yields the shared empty record and adds no entry, so lookups never grow
        // the map; that record must not be changed.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public synchronized void setState(String url, CacheItem.CacheState state) {
        item(url).state = state;
        changed(url);
    }

    public synchronized void setStale(String url, boolean stale) {
        item(url).stale = stale;
        changed(url);
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
        changed(url);
    }

    public synchronized void setFilePath(String url, String path) {
        item(url).fileName = path;
        changed(url);
    }

    public boolean isInCache(String url) {
        CacheItem item = getItem(url);
        // A file name is required; after that, either the stale flag (which AudioCacheUpdater sets
        // for a finished download) or the DOWNLOADED state counts as cached.
        return item.fileName.length() > 0 && (item.stale || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * The absolute path of a URL's cached copy, or of a CacheItem.fileName; "" for a URL that has no item.
     */
    public synchronized String getFilePath(String urlOrFileName) {
        // Example: a URL key whose fileName is "ab_song.mp3" yields <audio dir>/ab_song.mp3. An
        // unknown key containing "://" yields "". An unknown "x.mp3" is taken as a file name and
        // resolved in the directory, and an absolute name is returned as it is.
        CacheItem item = items.get(urlOrFileName);
        String name = item != null ? item.fileName : urlOrFileName;
        if (name == null || name.length() == 0 || (item == null && name.contains("://")))
            return "";
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * A new path inside the cache directory: a unique prefix and the URL's last segment.
     */
    public String createFilePath(String url) {
        // getLastPathSegment is null for a URL without a path, hence the "audio" fallback. The
        // first eight characters of a random UUID are hex digits with no hyphen, and they keep two
        // downloads with the same last segment apart.
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getDirectory(), UUID.randomUUID().toString().substring(0, 8) + "_"
                + (name != null ? name : "audio")).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obnenex.mcruanzinho/files/audio").getAbsolutePath();
    }

    /**
     * Copies every item of the other map into this one; the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, then put under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock. The
        // HashMap copy is shallow, so both maps then share the same CacheItem objects, and no
        // listener is told of the change.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /**
     * Writes the map to its file, through a temporary file so that the file is never half written.
     */
    synchronized void write(File file) throws IOException {
        // try-with-resources closes the .tmp sibling, fully written, before renameTo replaces the
        // target; if the rename fails, the old file stays and the caller gets an IOException.
        File temporary = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
            out.writeInt(VERSION);
            // Layout is the version, the count, then per entry the key, state name, file name,
            // stale flag and progress, and read() must consume exactly this order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().state.name());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().stale);
                out.writeInt(entry.getValue().progress);
            }
        }
        if (!temporary.renameTo(file))
            throw new IOException("cannot replace " + file);
    }

    /**
     * Reads a map that write() wrote; IllegalArgumentException for a state this version does not know.
     */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A version mismatch fails the whole read as an IOException, which AudioCacheLoader
            // reports as ERROR.
            if (in.readInt() != VERSION)
                throw new IOException("not a cache map: " + file);
            for (int count = in.readInt(); count > 0; count--) {
                // The map stays local until it is returned, so item() is safe without the lock
                // here; a key that repeats in the file folds into one record, and its later fields
                // win.
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.stale = in.readBoolean();
                item.progress = in.readInt();
            }
        }
        return map;
    }

    /**
     * Callers hold the lock; the record is created and inserted on first use, so setters never see
     * null.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null)
            items.put(url, item = new CacheItem());
        return item;
    }

    private void changed(String url) {
        // The listener is read once into a local, so another thread replacing or clearing the
        // field between the check and the call cannot cause a null call.
        CacheBinding.Listener listener = statusListener;
        if (listener != null)
            listener.onStateChanged(url, items.get(url).state);
    }
}
