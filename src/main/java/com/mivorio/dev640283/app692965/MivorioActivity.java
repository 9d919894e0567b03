/*
 * Base activity whose onCreate calls the setContentView hook first and then installs the layout's
 * toolbar as the action bar when isToolbarEnabled allows it. Up is shown for detail screens or
 * when a parent is reachable. Pressing Up then starts the first name in getParentClassNamesArray
 * with CLEAR_TOP, or finishes the screen when no parent is reachable. Subclasses change behaviour
 * only by overriding the hooks; the defaults give no Up target.
 */
package com.mivorio.dev640283.app692965;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every screen: sets the content view and toolbar through hooks the screens override,
 * and sends Up to the first reachable parent class.
 */
public class MivorioActivity extends AppCompatActivity {

    /** Tells whether an activity's first parent class can be loaded. */
    public static class ParentChecker {
        /**
         * Only the first name is tried; a null or empty array means unreachable, and navStyle is
         * not read.
         */
        public boolean isReachable(MivorioActivity activity, String navStyle) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null || names.length == 0) {
                return false;
            }
            try {
                Class.forName(names[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    /** Called by onCreate right after super.onCreate; screens set their layout here. */
    protected void setContentView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before findViewById below can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            View toolbar = findViewById(R.id.toolbar);
            // instanceof also rejects a null result, so a layout without R.id.toolbar keeps
            // whatever action bar the theme gives.
            if (toolbar instanceof Toolbar) {
                setSupportActionBar((Toolbar) toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is computed: -1 means no swatch, use the theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * When neither a toolbar nor the theme gave an action bar, the title goes to the activity
     * itself.
     */
    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This is false by default, so Up just finishes; a subclass returning true must give a
            // non-empty names array, since index 0 is read.
            if (isParentReachable()) {
                Intent intent = new Intent();
                intent.setClassName(this, getParentClassNamesArray()[0]);
                // CLEAR_TOP brings back a parent already in the back stack instead of stacking a
                // new copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
