package com.calvilin.masterketawaayam;

/**
 * The audio cache: one {@link CacheItem} per track uri.
 */
public interface PlaylistSession {

    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState newStatus);
    }

    /**
     * Every method here is keyed by the track uri, one cache item per uri.
     */
    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getItemStatus(String uri);

    String getItemPath(String uri);

    String getItemSource(String uri);

    /** The folder that holds the downloaded files. */
    String getCacheFolder();

    /** A path in the cache folder for the file of this uri. */
    String createItemPath(String uri);

    /**
     * The listener gets the uri and its new state on each status change.
     */
    void setListener(Listener listener);

    void setItemProgress(String uri, int completed);

    void setItemStatusWithProgress(String uri, int completed, CacheItem.CacheState status);

    void setItemStatus(String uri, CacheItem.CacheState status);

    void setItemPath(String uri, String path);

    void setItemDownloaded(String uri, boolean value);
}
