package com.calvilin.masterketawaayam;

import android.app.WallpaperManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The device's wallpaper service. Robolectric 4.18.1's own WallpaperManager shadow names
 * android.app.wallpaper.WallpaperDescription, a class of API 36 that SDK 35 lacks, so it cannot load;
 * this one stands in for it (robolectric.properties): it keeps the wallpaper set and announces the change.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    /**
     * Static, so it keeps the last wallpaper across instances and between tests; this class never
     * clears it.
     */
    static byte[] wallpaper;

    @Implementation
    protected boolean isWallpaperSupported() {
        return true;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return true;
    }

    @Implementation
    protected void setStream(InputStream data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads to the end without closing data.
        while ((n = data.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        wallpaper = out.toByteArray();
        // Broadcast only after storing, so receivers see the new bytes.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    }
}
