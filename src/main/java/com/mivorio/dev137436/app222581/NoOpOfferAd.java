package com.mivorio.dev137436.app222581;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * No Operation ad handler that never shows any ads.
 *
 * @see AdHandler
 */
public final class NoOpOfferAd extends AdHandler {
    
    /**
     * Finds whether the advert is ready.
     *
     * @return false always, as this handler is never ready
     */
    @Override
    protected final boolean isReady() {
        // Constant, with no fields or setup behind it, so this handler is never ready at any
        // point.
        return false; // never show any ads
    }

    /**
     * Shows an ad; this handler never does.
     *
     * @param   activity The activity requesting an advert be shown
     * @param   parent The parent view the advert should be displayed on
     * @param   adListener the listener passed by the caller
     *
     * @return false always
     */
    @Override
    public final boolean showAd(final Activity activity, final ViewGroup parent, final AdManager.AdListener adListener) {
        // All three arguments are ignored, so adListener never receives a callback from this
        // handler.
        return false; // never show any ads
    }

    /**
     * Tries to show an ad; this handler never does.
     *
     * @param   activity The activity requesting an advert be shown
     * @param   defaultContentView The default content view
     *
     * @return false always
     */
    @Override
    protected final boolean tryShow(final Activity activity, final View defaultContentView) {
        // Neither the activity nor defaultContentView is read or changed, so the current content
        // stays in place.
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
