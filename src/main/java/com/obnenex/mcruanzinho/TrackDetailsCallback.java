package com.obnenex.mcruanzinho;

/** Receives the tags of a track on the UI thread; null when they could not be read. */
public interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails details);
}
