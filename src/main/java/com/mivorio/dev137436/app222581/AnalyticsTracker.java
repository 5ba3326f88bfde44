package com.mivorio.dev137436.app222581;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics event logging through Flurry.
 */
public final class AnalyticsTracker {

	/**
	 * Logs a page view event with optional activity type information.
	 * 
	 * @param activityType The type of activity being viewed, or null/empty to skip activity type tracking
	 */
	public static void logPageView(final String activityType) {
		// Nothing is built or sent unless FlurryAgent.isSessionActive() returns true, which is the same check
		// isAnalyticsEnabled reports.
		if (FlurryAgent.isSessionActive()) {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev137436.app222581");
			// Null and empty input both omit activity_type, while package_name is always present.
			if (activityType != null && !activityType.equals("")) {
				params.put("activity_type", activityType);
			}
			FlurryAgent.logEvent("page_view", params);
		}
	}

	/**
	 * Checks whether analytics tracking is currently active.
	 * 
	 * @return true if analytics tracking is active
	 */
	public static boolean isAnalyticsEnabled() {
		return FlurryAgent.isSessionActive();
	}

	/**
	 * Ends the current analytics session if tracking is active.
	 */
	public static void endSession() {
		if (FlurryAgent.isSessionActive()) {
			FlurryAgent.onEndSession(MivorioApplication.appContext);
		}
	}

	/**
	 * Logs a banner advertisement event with package identification.
	 */
	public static void logBannerAd() {
		// Uses the same gate as page views, and banner events carry only package_name.
		if (FlurryAgent.isSessionActive()) {
			final Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev137436.app222581");
			FlurryAgent.logEvent("banner_ad", params);
		}
	}
}
