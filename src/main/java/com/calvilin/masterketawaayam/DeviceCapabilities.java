package com.calvilin.masterketawaayam;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;

public class DeviceCapabilities {
    /** True unless the device says it has no wallpaper or may not change it. */
    public static boolean hasWallpaperSupport() {
        Context context = AndromoApplication.getInstance();
        if (context == null) {
            return true;
        }
        WallpaperManager manager = WallpaperManager.getInstance(context);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isWallpaperSupported()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.isSetWallpaperAllowed()) {
            return false;
        }
        return true;
    }
}
