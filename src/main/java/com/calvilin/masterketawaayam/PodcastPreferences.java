package com.calvilin.masterketawaayam;

import android.content.Context;

/**
 * The player settings of the audio screens.
 */
public class PodcastPreferences {

    /**
     * Only static methods; never instantiated.
     */
    private PodcastPreferences() {
    }

    /**
     * Always STREAM; the context is not read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
