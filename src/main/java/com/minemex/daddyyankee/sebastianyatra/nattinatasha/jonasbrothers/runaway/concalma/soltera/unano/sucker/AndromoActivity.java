package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: it sets the screen's content through the setContentView()
 * hook, sets up the toolbar, leads Up to the parent screen and hands the toolbar's colours to
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen that an activity names can be reached from it.
     */
    public static class ParentChecker {
        /**
         * The theme name is not read. A screen is reachable only if it is an AndromoActivity and
         * at least one of its named parents loads as an Activity class other than its own. A null
         * or empty array gives false.
         */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            for (String className : classNames) {
                if (parentClass(activity, className) != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null for a name that does not load, is not an Activity, or is the calling
         * screen's own class.
         */
        static Class<?> parentClass(Activity activity, String className) {
            try {
                Class<?> cls = Class.forName(className);
                // The screen itself is no parent of its own.
                return Activity.class.isAssignableFrom(cls) && cls != activity.getClass() ? cls : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * The activity is built on the main thread, so this handler posts to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Sets the screen's layout; called by onCreate before the subclass's own code runs.
     */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called once the toolbar's colours are known; -1 stands for a colour that is not given.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    /**
     * Called after the screen is up, when the ad space may be filled.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here, before a subclass's onCreate goes on, so that its findViewById
        // calls find the views.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows only when a parent can be reached, which is the same test
                // onOptionsItemSelected makes.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // Index 0 is the theme's primary colour and index 1 the inverse text colour. A colour
            // that is missing reads as -1.
            TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary,
                    android.R.attr.textColorPrimaryInverse});
            int backgroundColor = a.getColor(0, -1);
            int titleColor = a.getColor(1, -1);
            // The array is recycled as soon as it has been read, before the subclass's hook runs.
            a.recycle();
            onToolbarSwatchReady(backgroundColor, titleColor);
        }
        // Posting runs the ad hook after the current creation pass. It is skipped if the screen is
        // already finishing by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        // Sets the activity title and, when there is an action bar, the bar's title too.
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Finishes building the options menu that the subclass inflated. The flag asks for the base's
     * own items, of which this app has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The flag is not read; the platform's result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled only when a parent is reachable. The first parent name that loads as a
        // parent class is opened.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                Class<?> parent = ParentChecker.parentClass(this, className);
                if (parent != null) {
                    Intent intent = new Intent(this, parent);
                    // CLEAR_TOP brings back a running parent and closes the screens above it,
                    // instead of stacking a new copy. This screen also finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
