/*
 * Base for the app's screens. onCreate has the subclass build its view. onPostCreate reads the
 * theme's primary colour and hands it to onToolbarSwatchReady. The options menu lists the other
 * screens named by getParentClassNamesArray, with each item id built from the class's index in
 * that array. onOptionsItemSelected maps a chosen id back to that index and starts the class.
 * ParentChecker tells whether an activity's own class appears in its array.
 */
package com.calvilin.masterketawaayam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. The screens named in R.array.activity_000_classes
 * are the top-level screens; each one lists the others in its options menu.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Group for the screen items. Each item's id is this value plus the class's index in
     * getParentClassNamesArray, and onOptionsItemSelected subtracts it again.
     */
    private static final int SCREENS_GROUP_ID = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclasses have built their views by now
        int primary = -1;
        TypedValue value = new TypedValue();
        // Only a colour value counts. An unresolved attribute, or one that resolves to another
        // type, leaves primary at -1.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            primary = value.data;
        }
        // The secondary colour is always passed as -1.
        onToolbarSwatchReady(primary, -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the content view exists; -1 stands for "no colour, use the default". */
    protected void onToolbarSwatchReady(int primary, int secondary) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** Adds one item per other screen when this screen can reach them. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) {
        if (isParentReachable()) {
            String[] classNames = getParentClassNamesArray();
            for (int i = 0; i < classNames.length; i++) {
                // The current screen gets no item, but the indexes are not shifted. With three
                // classes and this one at index 1, the item ids are 100 and 102.
                if (classNames[i].equals(getClass().getName())) {
                    continue;
                }
                String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
                // Looks up a string resource named after the simple class name, such as
                // "Foo_activity_title". A result of 0 means there is none, and the simple name
                // itself is shown.
                int titleId = getResources().getIdentifier(simpleName + "_activity_title",
                        "string", getPackageName());
                CharSequence title = titleId != 0 ? getString(titleId) : simpleName;
                menu.add(SCREENS_GROUP_ID, SCREENS_GROUP_ID + i, Menu.NONE, title);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == SCREENS_GROUP_ID) {
            String[] classNames = getParentClassNamesArray();
            // Id 102 gives index 2. The range check keeps an id from landing outside the array.
            int index = item.getItemId() - SCREENS_GROUP_ID;
            if (index >= 0 && index < classNames.length) {
                try {
                    startActivity(new Intent(this, Class.forName(classNames[index])));
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Tells whether an activity is a top-level screen, from which the other screens are reachable. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
                // True only when this activity's own class name is one of the listed names.
                return Arrays.asList(classNames).contains(activity.getClass().getName());
            }
            return false;
        }
    }
}
