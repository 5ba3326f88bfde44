package com.mivorio.dev137436.app222581;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

// Flurry callback that records the package name and logs an app launch event
final class AnalyticsSessionListener implements com.flurry.android.FlurryAgentListener {
	@Override
	public final void onSessionStarted() {
		// Both calls use the same package name literal as AnalyticsTracker, so keep them
		// identical.
		FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev137436.app222581");
		final Map<String, String> params = new HashMap<String, String>();
		params.put("package_name", "com.mivorio.dev137436.app222581");
		FlurryAgent.logEvent("app_launch", params);
	}
}
