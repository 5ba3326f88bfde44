package com.mivorio.dev137436.app222581;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * No Operation ad handler that never shows any ads.
 *
 * @see AdHandler
 */
public final class NoOpBannerAd extends AdHandler {
    
    /**
     * No Operation handler - this handler never shows any ads.
     *
     * @return false always, as this handler never shows ads
     */
    @Override
    protected final boolean isReady() {
        // Constant, with no state behind it, so this handler stays not ready for its whole life.
        return false; // never show any ads
    }

    /**
     * No Operation handler - this handler never shows any ads.
     *
     * @return false always, as this handler never shows ads
     */
    @Override
    public final boolean showAd(final Activity activity, final ViewGroup parent, final AdManager.AdListener adListener) {
        // The activity, parent and adListener are all ignored, so the listener is never called
        // back from here.
        return false; // never show any ads
    }

    /**
     * No Operation handler - this handler never shows any ads.
     *
     * @return false always, as this handler never shows ads
     */
    @Override
    protected final boolean tryShow(final Activity activity, final View defaultContentView) {
        // The activity and defaultContentView are left untouched.
        return false; // never show any ads
    }

    /**
     * Get the priority of this handler.
     *
     * @return 0, as this handler never shows ads
     */
    @Override
    protected final int getPriority() {
        return 0; // this handler never shows any ads
    }
}
