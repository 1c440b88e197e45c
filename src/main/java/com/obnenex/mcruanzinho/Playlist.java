/*
 * Keeps a screen's track list with a cursor (currentIndex) and derives the play order from
 * shuffleMode: either list order or a cached random permutation made by shuffle(). Playlists come
 * only from PlaylistBuilder, either from resource arrays, with feed entries fetched and expanded,
 * or through PlaylistLoader, which also reads and writes them as JSON files. Cursor moves walk the
 * play order and honour repeatMode. move, order and shuffle synchronize on the playlist, and
 * currentIndex is volatile, so unlocked readers see the latest cursor.
 */
package com.obnenex.mcruanzinho;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The ordered tracks of a screen, with a cursor, a play order and the screen's settings.
 * It holds no Context: the screen, AudioService and the playlist managers share it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceCause { MANUAL }

    /**
     * Identity for isSamePlaylist; it may be null, and two null ids count as the same playlist.
     */
    public String id;

    public String folder;

    public ShuffleMode shuffleMode;

    public RepeatMode repeatMode;

    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The builder sets this to the creation time, or to the saved value when the playlist is
     * loaded, and PlaylistLoader writes it back.
     */
    public long timestamp;

    public LoadMode loadMode;

    public String className;

    /**
     * Copied from the builder and never added to or removed from afterwards, so an index stays
     * valid for the playlist's life.
     */
    private final List<AudioItem> items;

    /**
     * -1 means no current track.
     */
    private volatile int currentIndex;

    // the shuffled play order (indexes of items), made when first needed
    private int[] shuffled;


    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        className = builder.className;
        timestamp = builder.timestamp;
        loadMode = (builder.loadMode != null) ? builder.loadMode : LoadMode.AUTOMATIC;
        shuffleMode = (builder.shuffleMode != null) ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = (builder.repeatMode != null) ? builder.repeatMode : RepeatMode.OFF;
        items = new ArrayList<>(builder.items);
        // An empty list starts at -1, so a later next() or previous() finds no order and returns
        // false.
        currentIndex = items.isEmpty() ? -1 : 0;
    }


    public int size() {
        return items.size();
    }


    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }


    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }


    public int getCurrentIndex() {
        return currentIndex;
    }


    /**
     * No range check: an invalid index makes getCurrentItem return null, and the shuffled order is
     * not rebuilt around it.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }


    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }


    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }


    /**
     * Moves the cursor to the previous track of the play order; false when it stays.
     */
    public boolean previous() {
        return move(-1);
    }


    /**
     * Moves the cursor to the next track of the play order; false when it stays.
     */
    public boolean next(AdvanceCause cause) {
        return move(1);
    }


    // from no track to the first; at an end wrap only when repeating all tracks
    private synchronized boolean move(int step) {
        // Example: with order {2,0,1} and the cursor on track 0 (position 1), next gives position
        // 2, which is track 1. Next again gives 3; with ALL_TRACKS that wraps to position 0 (track
        // 2), otherwise it returns false and the cursor stays. A cursor missing from the order
        // (positionOf gives -1) moves to position 0 on next.
        final int[] order = order();
        if (order.length == 0) {
            return false;
        }
        int position = 0;
        if (currentIndex >= 0) {
            position = positionOf(order, currentIndex) + step;
            if (position < 0 || position >= order.length) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // Adding the length before the modulo keeps a step back from position 0
                // non-negative: (-1 + 3) % 3 = 2, the last position.
                position = (position + order.length) % order.length;
            }
        }
        currentIndex = order[position];
        return true;
    }


    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }


    public String getUrl(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }


    /**
     * Matches with isSameAs (type, url and title), so null or the empty placeholder finds nothing
     * and gives -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * A plain url match that ignores title and type; when a url repeats, the first index wins.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * In SHUFFLE mode the permutation is kept across calls, so the order stays stable. In
     * SEQUENTIAL mode a new identity array is built each call. Switching back to SHUFFLE reuses
     * the old permutation unless shuffle() runs again.
     */
    private synchronized int[] order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffled == null) {
                shuffle();
            }
            return shuffled;
        }
        return sequence();
    }


    // the indexes of the items in list order
    private int[] sequence() {
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }


    /**
     * Makes a new random play order that starts with the current track; the track list keeps its order.
     */
    public synchronized void shuffle() {
        // Example with 5 tracks and the cursor on 3: the order starts as {3,1,2,0,4}, with the
        // current and first entries swapped. A Fisher–Yates pass over positions 1 to 4 then keeps
        // 3 in front. With no valid cursor, first stays 0 and every position is shuffled.
        final int[] order = sequence();
        int first = 0;
        if (isValidIndex(currentIndex)) {
            order[currentIndex] = 0;
            order[0] = currentIndex;
            first = 1;
        }
        final Random random = new Random();
        for (int i = order.length - 1; i > first; i--) {
            final int j = first + random.nextInt(i - first + 1);
            final int index = order[i];
            order[i] = order[j];
            order[j] = index;
        }
        shuffled = order;
    }


    /**
     * The same playlist (by id), even when its tracks were refreshed.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }


    /**
     * The same id, tracks, play order and cursor.
     */
    public boolean isIdentical(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        final Playlist playlist = (Playlist) other;
        // Order is compared last because it may have to build a shuffled order.
        return isSamePlaylist(playlist) && currentIndex == playlist.currentIndex && isSameOrderAs(playlist);
    }


    /**
     * The same tracks in the same play order.
     */
    public boolean isSameOrderAs(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Tracks are compared through each side's play order, so the same tracks shuffled
        // differently do not match; each order() call locks only its own playlist.
        final int[] order = order();
        final int[] otherOrder = other.order();
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).isSameAs(other.items.get(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }


    /**
     * True when a track type of the arrays is a feed, which the playlist manager expands in the background.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // The FEED name is matched case-insensitively, the same rule TrackType.parse uses.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.FEED.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Called before every sync of a screen with the service; nothing to check.
     */
    public static void checkState() {
    }


    /**
     * Builds a playlist from a screen's arrays; a feed entry is fetched and replaced by the audio files it lists.
     */
    public static class PlaylistBuilder {

        public String id;

        public String className;

        public long timestamp = System.currentTimeMillis();

        public LoadMode loadMode;

        public ShuffleMode shuffleMode;

        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<>();

        /**
         * These flags are volatile so another thread can cancel a build in progress and poll its
         * status.
         */
        private volatile boolean started;

        private volatile boolean running;

        private volatile boolean cancelled;

        private volatile boolean failed;


        /**
         * Leaves id and className null and does not keep the context.
         */
        public PlaylistBuilder(Context context) {
        }


        public PlaylistBuilder(String id, String className) {
            this.id = id;
            this.className = className;
        }


        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                             context.getResources().getStringArray(titlesResId),
                             context.getResources().getStringArray(descriptionsResId),
                             context.getResources().getStringArray(trackTypesResId));
        }


        /**
         * Runs on the calling thread and blocks on the network for feed entries, so it must be
         * called off the main thread. A missing type, title or description becomes "", and a type
         * that is not a known code is inferred from the url. Cancelling stops after the current
         * track or feed.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i), files[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        addFeed(files[i]);
                    }
                    else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            }
            catch (IOException | XmlPullParserException e) {
                // The first IOException or parse error ends the loop over the rest of the tracks,
                // and build() then returns null even though earlier tracks were added.
                e.printStackTrace();
                failed = true;
            }
            finally {
                // running is cleared on failure too, so isRunning() turns false whatever happens.
                running = false;
            }
            return this;
        }


        private static String at(String[] array, int index) {
            // A null or shorter parallel array gives "" instead of an index error.
            return (array != null && index < array.length) ? array[index] : "";
        }


        // adds the audio enclosures of an RSS feed, each with its item's title and description
        private void addFeed(String url) throws IOException, XmlPullParserException {
            // The 15-second connect and read timeouts bound each blocking step of the fetch.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                String text = "";
                String title = "";
                String description = "";
                String enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    final String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // text is reset at each start tag and keeps only the last trimmed text
                        // event, so an element's value is the text seen just before its end tag.
                        // The channel's own title fills title before the first item, but each item
                        // start clears title, description and enclosure.
                        text = "";
                        if ("item".equals(name)) {
                            title = "";
                            description = "";
                            enclosure = null;
                        }
                        else if ("enclosure".equals(name)) {
                            // The url attribute is taken without checking the enclosure's type,
                            // and an item with several enclosures keeps the last one.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    }
                    else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    }
                    else if (event == XmlPullParser.END_TAG) {
                        if ("title".equals(name)) {
                            title = text;
                        }
                        else if ("description".equals(name)) {
                            description = text;
                        }
                        else if ("item".equals(name) && enclosure != null) {
                            // Only items that have an enclosure become tracks, and they are always
                            // typed FILE.
                            items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.FILE));
                        }
                    }
                }
            }
            finally {
                connection.disconnect();
            }
        }


        /**
         * The playlist; null when a feed could not be read.
         */
        public Playlist build() {
            return failed ? null : new Playlist(this);
        }


        public boolean isPending() {
            // True only before addTracks has begun and while nothing has cancelled the build.
            return !started && !cancelled;
        }


        public boolean isRunning() {
            return running;
        }


        public boolean isCancelled() {
            return cancelled;
        }


        public void cancel() {
            // The flag is checked between tracks and between XML events, so a connect or read that
            // is already blocking runs until it finishes or times out.
            cancelled = true;
        }
    }


    /**
     * Reads and writes a playlist file (JSON in the app's files), keeping the playlist's own timestamp.
     */
    public static class PlaylistLoader {

        public enum LoaderState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: load() checks it before each buffer read, so another thread that
         * sets CANCELLED stops the read.
         */
        public volatile LoaderState state;

        public long timestamp;

        private Playlist playlist;


        public PlaylistLoader() {
        }


        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            // The loader takes the playlist's timestamp, so a loader made for saving reports the
            // same value.
            this.timestamp = playlist.timestamp;
        }


        /**
         * On success the state is DONE and createPlaylist returns the result. Bad JSON or an
         * unknown enum name gives FAILED and keeps the previous playlist. I/O errors propagate as
         * IOException and leave the state at LOADING.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            final StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
                final char[] buffer = new char[4096];
                for (int n; state != LoaderState.CANCELLED && (n = reader.read(buffer)) > 0; ) {
                    text.append(buffer, 0, n);
                }
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                final PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"),
                                                                    json.optString("className", null));
                timestamp = json.getLong("timestamp");
                builder.timestamp = timestamp;
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into FAILED.
                builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                                                         track.optString("description"),
                                                         AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                // build() cannot return null here, because only addTracks sets failed and this
                // path adds items directly.
                playlist = builder.build();
                playlist.folder = json.optString("folder", null);
                // Restores the saved cursor over the constructor's 0 or -1; the value is not
                // range-checked.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                state = LoaderState.DONE;
            }
            catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }


        /**
         * Needs a loader made with a playlist, and writes the same fields that load() reads. Null
         * artist, album, year, folder or className values are left out of the JSON, so load()
         * reads them back as null. MODE_PRIVATE replaces any existing file.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                                               .put("description", item.description).put("type", item.type.name())
                                               .put("artist", item.artist).put("album", item.album)
                                               .put("year", item.year));
                }
                final JSONObject json = new JSONObject().put("timestamp", playlist.timestamp).put("id", playlist.id)
                        .put("className", playlist.className).put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("folder", playlist.folder).put("currentIndex", playlist.getCurrentIndex())
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                // A JSON error sets FAILED and is rethrown as an IOException; a write error leaves
                // the state at SAVING.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }


        public Playlist createPlaylist(Context context) {
            // Returns the loaded or given playlist; on a loader made empty, it is null until a
            // load succeeds.
            return playlist;
        }


        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }


        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }


        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }


        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
