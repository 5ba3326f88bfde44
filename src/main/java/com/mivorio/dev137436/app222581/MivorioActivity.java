package com.mivorio.dev137436.app222581;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout, makes its toolbar the action bar
 * (with the Up arrow where a parent screen can be reached), logs the page view and hands the
 * toolbar's colours to the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    private int toolbarColor = -1;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** A detail screen always shows the Up arrow. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** The class names of the screens this one goes up to, nearest first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Whether the screen colours the status bar after its toolbar. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Told the toolbar's background colour and text colour, -1 for either that is unknown. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && (isParentReachable() || isDetailActivity())) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                if (toolbar.getBackground() instanceof ColorDrawable) {
                    toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
                    if (getHandleCustomWindowColor()) {
                        getWindow().setStatusBarColor(toolbarColor);
                    }
                }
            }
        }
        AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
        ActivityTracker.track(this, null);
    }

    /** The colours go to the screen once its own onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** The menu the screen filled with its inflater; an empty one shows only when showEmpty. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showEmpty) {
        return super.onCreateOptionsMenu(menu) && (showEmpty || menu.size() > 0);
    }

    /** Up goes back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether a screen can go up to a parent: one it names that this app declares. */
    public static class ReachabilityHelper {
        /** The flavour of screens asked about, such as "material"; the app has only the one. */
        public boolean isReachable(Activity activity, String flavour) {
            String[] parents = activity instanceof MivorioActivity
                    ? ((MivorioActivity) activity).getParentClassNamesArray() : new String[0];
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
                for (String parent : parents) {
                    for (ActivityInfo declared : info.activities) {
                        if (declared.name.equals(parent)) {
                            return true;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return false;
        }
    }
}
