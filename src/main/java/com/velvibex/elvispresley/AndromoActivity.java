/*
 * Subclasses supply the layout, the toolbar switch, parent reachability and the colour handling
 * through abstract hooks, and the platform lifecycle calls them in order: onCreate, then
 * onPostCreate, then onOptionsItemSelected on menu taps. The toolbar lookup depends on the layout
 * set just before it, and the colour hook runs only after onCreate has finished, when the views
 * exist. ParentChecker reads the same parent names that the subclass reports.
 */
package com.velvibex.elvispresley;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the screen sets its layout, the layout's toolbar becomes the
 * action bar, Up closes the screen when a parent is reachable, and the toolbar's colours are
 * handed to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent to go Up to: one named by its parent class names. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // Casts without checking, so the activity passed in must be an AndromoActivity or a
            // ClassCastException follows; the style argument is not consulted.
            return ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's background and text colours; Color.WHITE means none, take the theme's. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup below, since findViewById searches the view tree
        // that this call builds.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow appears only when a parent is reachable, which matches the test that
            // onOptionsItemSelected applies to the home item.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar colour is always the theme's colorPrimary and the text colour is always
        // Color.WHITE here, read from the theme each time the screen is created.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), Color.WHITE);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ignores the inflater and hasPreferences and returns whatever the platform's one-argument
     * onCreateOptionsMenu returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen rather than building a parent intent, so the user returns to
        // whatever lies below it on the back stack; without a reachable parent the item falls
        // through to the platform.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
