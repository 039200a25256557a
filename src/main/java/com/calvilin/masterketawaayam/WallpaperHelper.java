package com.calvilin.masterketawaayam;

import android.app.Activity;
import android.content.Intent;

public class WallpaperHelper {
    /**
     * Whether a device below Gingerbread should still go through the ACTION_ATTACH_DATA chooser
     * instead of WallpaperManager.setStream. It should not.
     */
    public static boolean needsStreamFallback() {
        // Constant, so callers always take the WallpaperManager.setStream path.
        return false;
    }

    /**
     * Whether the wallpaper settings should take over when no app handles ACTION_ATTACH_DATA.
     * They should not: the photo is then set directly with WallpaperManager.setStream.
     */
    public static boolean canHandleAttachData() {
        return false;
    }

    public static void openWallpaperSettings(Activity activity) {
        // Throws ActivityNotFoundException when no app handles ACTION_SET_WALLPAPER.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
