/*
 * Stand-in for the Android support library's android.support.v4.view.MenuItemCompat (not served by
 * Maven Central): setActionView, delegating to the platform MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static MenuItem setActionView(MenuItem item, int layoutResId) {
        return item.setActionView(layoutResId);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
