/*
 * Stand-in for the Android support library's android.support.v4.content.ContextCompat (not served
 * by Maven Central): checkSelfPermission, delegating to the platform Context (API 23+).
 */
package android.support.v4.content;

import android.content.Context;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
