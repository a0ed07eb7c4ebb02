/*
 * Gives every screen the same start: onCreate puts up the content view the subclass supplies, then
 * shows or hides the action bar and turns on the Up arrow only when isParentReachable() says so.
 * Pressing that arrow looks for the first class in getParentClassNamesArray() that the package
 * manager knows as an activity and that is not this screen. It starts that class and finishes this
 * screen. ParentReachability runs the same lookup but keeps each yes/no per screen class and
 * style, so the package manager is asked once for each pair.
 */
package com.aldevo.penuh.cinta123;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: content view, action bar with its title, and Up navigation to the
 * parent screen that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds whether a screen's parent is a screen of this app, other than the screen itself. The
     * answer is kept per screen class and style.
     */
    public static class ParentReachability {

        /**
         * Keys are the class name and the style joined by a colon, such as a screen's class name
         * followed by ":null" when style is null; an answer once stored is never worked out again.
         */
        private final Map<String, Boolean> answers = new HashMap<>();

        /**
         * The style only forms part of the key; the lookup ignores it, so two styles of one class
         * each do one lookup and get the same answer.
         */
        public boolean isReachable(Activity activity, String style) {
            String key = activity.getClass().getName() + ':' + style;
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = getParentClassName(activity) != null;
                answers.put(key, reachable);
            }
            return reachable;
        }

        /**
         * Names are tried in array order and the first registered one wins: for {own class, A, B}
         * with A not declared, the result is B. Screens that are not AndromoActivity always get
         * null.
         */
        static String getParentClassName(Activity activity) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!className.equals(activity.getClass().getName())) {
                        try {
                            // getActivityInfo throws NameNotFoundException for a component the app
                            // does not declare; that exception is the only test used, and flags 0
                            // asks for no extra data.
                            activity.getPackageManager().getActivityInfo(
                                    new ComponentName(activity, className), 0);
                            return className;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not a screen of this app; try the next name
                        }
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getSupportActionBar gives null when the theme supplies no action bar; then neither
        // showing, hiding nor the Up arrow is set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The arrow shows only when the subclass reports a reachable parent, matching the
                // check in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends the screen's own menu set-up. The screens pass false for the last argument: the base
     * adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Returns what AppCompatActivity's own menu creation returns; the inflater and
        // addBaseItems are not used here.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item on a screen with a reachable parent is handled here; every other
        // item, and home without a parent, goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent();
            // The parent is looked up again here rather than taken from a ParentReachability
            // cache.
            up.setClassName(this, ParentReachability.getParentClassName(this));
            // When the parent is already in the task, the screens above it are closed and that
            // instance gets the intent through onNewIntent instead of a new copy being made.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            // Finishing also removes this screen when the parent was not below it in the task and
            // so was started anew on top.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar's background and text colours once they are known; -1 for either
     * keeps the theme's.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    /**
     * Drives both the Up arrow in onCreate and the home handling above; when it returns true, the
     * class lookup's result goes straight into setClassName.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();
}
