package com.mivorio.dev137436.app222581;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** One source of ads, offered a screen's ad slot by AdManager in priority order. */
public abstract class AdHandler {

    protected abstract boolean isReady();

    public abstract boolean showAd(Activity activity, ViewGroup parent, AdManager.AdListener adListener);

    protected abstract boolean tryShow(Activity activity, View defaultContentView);

    protected abstract int getPriority();
}
