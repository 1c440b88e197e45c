/*
 * Reads the saved player type from the private "PodcastPreferences" store, using STREAM when
 * PLAYER_TYPE was never written.
 */
package com.obnenex.mcruanzinho;

import android.content.Context;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }


    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                                         .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
