package com.mivorio.dev137436.app222581;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * No Operation ad handler that never shows any ads.
 *
 * @see AdHandler
 */
public final class NoOpNativeAd extends AdHandler {
    
    /**
     * Finds whether the handler is ready.
     *
     * @return false always, as this handler is never ready
     */
    @Override
    protected final boolean isReady() {
        // Constant, with no state behind it, so readiness never changes over this handler's life.
        return false; // never show any ads
    }

    /**
     * Shows an ad; this handler never does.
     *
     * @param   activity The activity requesting an ad be shown
     * @param   parent The parent view the ad should be displayed on
     * @param   adListener the listener passed by the caller
     *
     * @return false always
     */
    @Override
    public final boolean showAd(final Activity activity, final ViewGroup parent, final AdManager.AdListener adListener) {
        // The activity, parent and adListener are ignored, and the listener is never called back
        // from here.
        return false; // never show any ads
    }

    /**
     * Tries to show the ad; this handler never does.
     *
     * @param   activity The activity requesting an ad be shown
     * @param   defaultContentView The default content view
     *
     * @return false always
     */
    @Override
    protected final boolean tryShow(final Activity activity, final View defaultContentView) {
        // The activity and defaultContentView are left untouched, so the screen stays as it was.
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
