package com.calvilin.masterketawaayam;

/**
 * How the audio screens play their tracks. Streaming is the only kind there is.
 */
public enum PlayerType {
    /**
     * The only value, so values() has length one.
     */
    STREAM
}
