package com.calvilin.masterketawaayam;

import android.app.WallpaperManager;
import android.os.Build;

public class DeviceCapabilities {
    /** True unless the device says it has no wallpaper or may not change it. */
    public static boolean hasWallpaperSupport() {
        WallpaperManager manager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        if (manager == null) {
            return false;
        }
        // isWallpaperSupported exists from API 23, so it is only asked from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isWallpaperSupported()) {
            return false;
        }
        // isSetWallpaperAllowed exists from API 24, so it is only asked from N on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.isSetWallpaperAllowed()) {
            return false;
        }
        return true;
    }
}
