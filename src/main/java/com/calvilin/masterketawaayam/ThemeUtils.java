package com.calvilin.masterketawaayam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {
    // Sorted, as obtainStyledAttributes wants them
    private static final int[] TEXT_COLORS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary
    };

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0 if the theme does not set it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, tv, true)) {
            return tv.resourceId;
        }
        return 0;
    }

    /**
     * The primary and secondary text colours of a style, to be read once with
     * {@link #colorOf} or {@link #colorOrDefault} (which recycle it).
     */
    public static TypedArray getThemeStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    /** The style's primary text colour. */
    public static int colorOf(TypedArray style) {
        // Index 0 is textColorPrimary, following TEXT_COLORS.
        int color = style.getColor(0, Color.BLACK);
        // After recycle the array must not be read again, so only one of colorOf and
        // colorOrDefault may take it.
        style.recycle();
        return color;
    }

    /** The style's secondary text colour, or the default if it has none. */
    public static int colorOrDefault(TypedArray style, int defaultColor) {
        // Index 1 is textColorSecondary.
        int color = style.getColor(1, defaultColor);
        style.recycle();
        return color;
    }

    /** The colour the theme attribute holds, or 0 if the theme does not set it. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // A 0 from here cannot be told apart from a theme colour that is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
