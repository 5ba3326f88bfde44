package com.mivorio.dev137436.app222581;

import android.app.Application;
import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * The app's start: hands NetworkChecker its context and the store setting to MarketUtils, and starts Flurry with the key from
 * flurry_api_key; an empty key leaves analytics off.
 */
public class MivorioApplication extends Application {
    static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        NetworkChecker.context = this;
        MarketUtils.store = getString(R.string.market_store);
        String flurryKey = getString(R.string.flurry_api_key);
        if (flurryKey.length() > 0) {
            new FlurryAgent.Builder().withListener(new AnalyticsSessionListener()).build(this, flurryKey);
        }
    }
}
