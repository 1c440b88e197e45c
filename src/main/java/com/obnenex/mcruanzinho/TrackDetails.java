package com.obnenex.mcruanzinho;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The artist, album and year that a track's tags give; each may be null. */
public final class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    private TrackDetails(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** Reads the tags of the source that setSource gives the retriever, then releases it; null when that fails. */
    static TrackDetails read(MediaMetadataRetriever retriever, Runnable setSource) {
        try {
            setSource.run();
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // released already
            }
        }
    }
}
