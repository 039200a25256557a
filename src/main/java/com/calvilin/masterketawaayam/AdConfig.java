package com.calvilin.masterketawaayam;

import android.content.Context;

public class AdConfig {
    /** The id of the app's name. */
    public static int getDefaultTitleId(Context context) {
        return R.string.app_name;
    }

    /**
     * Resolves a string id, such as the one from getDefaultTitleId, in the context's current
     * locale.
     */
    public static String getTitle(Context context, int id) {
        return context.getString(id);
    }

    /** The one ad placement: the content layout. */
    public static int getPlacement(Context context) {
        return 0;
    }
}
