package com.mivorio.dev137436.app222581;

import android.content.Context;

/** Which ads the app shows: the ad_setting resource, 0 for none. */
public final class AdSettings {
    private AdSettings() {
    }

    public static int getSetting(Context context) {
        return context.getResources().getInteger(R.integer.ad_setting);
    }
}
