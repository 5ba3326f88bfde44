package com.mivorio.dev137436.app222581;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Follows the screen in front and its content-ad slot, which it offers to the ad handlers when
 * the screen starts, comes back or has had an interstitial.
 */
public final class ActivityTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static WeakReference<LinearLayout> slot = new WeakReference<>(null);

    private ActivityTracker() {
    }

    public static void track(Activity activity, LinearLayout contentAdLayout) {
        current = new WeakReference<>(activity);
        attachContentAd(activity, contentAdLayout);
    }

    public static void attachContentAd(Activity activity, LinearLayout contentAdLayout) {
        slot = new WeakReference<>(contentAdLayout);
        if (contentAdLayout != null) {
            AdManager.showContentAd(activity, contentAdLayout);
        }
    }

    public static void onActivityStop(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    public static void interstitialHandled() {
        resume();
    }

    public static void resume() {
        Activity activity = current.get();
        LinearLayout layout = slot.get();
        if (activity != null && layout != null) {
            AdManager.showContentAd(activity, layout);
        }
    }
}
