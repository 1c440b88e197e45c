/*
 * Reads the tags of one audio source on InfoLoadTask's background thread and hands the
 * TrackDetails to the callback when done. Only urls[0] is used, and the data-source setup goes to
 * TrackDetails.read as a lambda together with the retriever.
 */
package com.obnenex.mcruanzinho;

import android.media.MediaMetadataRetriever;

import java.util.Collections;

/** Reads the tags of an audio file, given by its URL or path, for the track-info dialog. */
public final class FileInfoTask extends InfoLoadTask<String, TrackDetails> {
    private final TrackDetailsCallback callback;

    public FileInfoTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return TrackDetails.read(retriever, () -> {
            // A string starting with "http", which includes https, is opened as a network source
            // with StreamInfoTask's User-Agent header; anything else is treated as a local path.
            if (urls[0].startsWith("http"))
                retriever.setDataSource(urls[0], Collections.singletonMap("User-Agent", StreamInfoTask.USER_AGENT));
            else
                retriever.setDataSource(urls[0]);
        });
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
