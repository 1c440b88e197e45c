package com.obnenex.mcruanzinho;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset for the track-info dialog, and closes its descriptor. */
public final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsCallback callback;

    public AssetInfoTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackDetails details = TrackDetails.read(retriever,
                () -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        try {
            file.close();
        } catch (IOException e) {
            // closed already
        }
        return details;
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
