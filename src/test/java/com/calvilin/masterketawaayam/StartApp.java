/*
 * Starts the app's launch screen under Robolectric and prints it as text. start resolves the
 * launch intent, or retargets it to the activity named by the screen property, then loads that
 * class as an Activity and builds it through setup. A Device created beforehand is run once after
 * setup. The method then prints the title and class, walks the decor view with print, and lists
 * the options menu. print recurses depth-first through visible views only.
 */
package com.calvilin.masterketawaayam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does (its MAIN/LAUNCHER activity, or the screen named by -Dscreen=ClassName)
 * under Robolectric and prints what the screen shows. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns the package's MAIN/LAUNCHER intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String screen = System.getProperty("screen", "");
        if (screen.length() > 0) {
            // The property names a class relative to the package: -Dscreen=Audio194169 targets
            // com.calvilin.masterketawaayam.Audio194169.
            intent.setClassName(context, context.getPackageName() + "." + screen);
        }
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Device device = new Device();
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        device.run();

        System.out.println("=== " + activity.getTitle() + " (" + activityClass.getSimpleName() + ") ===");
        print(activity, activity.getWindow().getDecorView(), "");
        MenuBuilder menu = new MenuBuilder(activity);
        // The menu is filled by calling onCreateOptionsMenu and then onPrepareOptionsMenu, the
        // same order the framework uses.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        System.out.println("--- options menu ---");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("  [" + item.getTitle() + "]");
        }
    }

    private static void print(Activity activity, View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageButton) {
            // A button with a positive id prints its resource entry name; otherwise it prints its
            // content description, which may be null.
            System.out.println(indent + "(" + (view.getId() > 0
                    ? activity.getResources().getResourceEntryName(view.getId()) : view.getContentDescription()) + ")");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text views with empty text print nothing, which keeps blank labels out of the
            // output.
            if (text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "[image]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are indented one more level only under groups that have an id, so
                // wrapper layouts without an id add no depth.
                print(activity, group.getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
            }
        }
    }
}
