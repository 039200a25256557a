package com.calvilin.masterketawaayam;

/**
 * The cache settings the app ships with (constant, like the activities' switches).
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * These are constants; no stored setting is read.
     */
    public static boolean isEnabled() {
        return true;
    }

    public static boolean keepOnDisk() {
        return true;
    }

    public static boolean autoDownload() {
        return false;
    }
}
