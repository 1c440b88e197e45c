package com.obnenex.mcruanzinho;

/** The listener statistics of a SHOUTcast stream, as its status page (/7.html) gives them. */
public final class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats("0", "0", "0", "0", "0", "0", "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    /** The page's fields in its order: current, status, peak, max and unique listeners, bitrate, song title. */
    ListenerStats(String... fields) {
        currentListeners = Integer.parseInt(fields[0]);
        streamStatus = Integer.parseInt(fields[1]);
        peakListeners = Integer.parseInt(fields[2]);
        maxListeners = Integer.parseInt(fields[3]);
        uniqueListeners = Integer.parseInt(fields[4]);
        bitrate = Integer.parseInt(fields[5]);
        title = fields[6];
    }

    /** The one instance that stands for "no statistics". */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
