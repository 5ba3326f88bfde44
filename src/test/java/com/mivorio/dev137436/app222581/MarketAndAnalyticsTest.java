/*
 * Checks under Robolectric how two store-link launchers open the app's store page, and that
 * analytics calls leave analytics off when no key is set. Setup registers one handler for http
 * links before every test. Only the first store test also registers a market handler, so the two
 * tests together show each launcher picking the market link when an activity resolves it and the
 * web store page otherwise. Started activities are read back in launch order from the application
 * shadow.
 */
package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketAndAnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void handleWebLinks() {
        // With activity checking on, an intent that nothing resolves is not simply recorded, so
        // every link a launcher opens must match a filter registered through handle.
        shadowOf(app).checkActivities(true);
        handle("http", "browser");
    }

    /**
     * Registers a placeholder activity with a VIEW, DEFAULT filter for the given scheme, so VIEW
     * intents with that scheme resolve to it.
     */
    private void handle(String scheme, String name) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private String openedLink() {
        // Takes the oldest started activity not yet read, so each call right after runIntent
        // returns that launcher's link.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void marketLinksOpenTheStoreAppWhereOneHandlesThem() {
        handle("market", "store");
        new Market65914().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev137436.app222581", openedLink());
        new Market56659().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev137436.app222581", openedLink());
    }

    @Test
    public void marketLinksFallBackToTheWebWithoutAStoreApp() {
        new Market65914().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app222581", openedLink());
        new Market56659().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app222581", openedLink());
    }

    @Test
    public void analyticsStayOffWithoutAKey() {
        // Checked before and after logging a page view and ending a session, so neither call may
        // switch analytics on.
        assertFalse(AnalyticsTracker.isAnalyticsEnabled());
        AnalyticsTracker.logPageView("radio");
        AnalyticsTracker.endSession();
        assertFalse(AnalyticsTracker.isAnalyticsEnabled());
    }
}
