package com.calvilin.masterketawaayam;

/**
 * The cache's record of one track: where its file is and what is happening to it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Shared by empty(). Its fields are public, so writing to it changes it for every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * Defaults to "", not null.
     */
    public String path = "";
    public String source = "";
    public int progress;

    /** The shared item returned for uris the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
