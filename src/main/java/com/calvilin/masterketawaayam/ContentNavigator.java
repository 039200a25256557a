/*
 * Opens another screen by starting the given intent from the activity.
 */
package com.calvilin.masterketawaayam;

import android.app.Activity;
import android.content.Intent;

public class ContentNavigator {
    public static void open(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
