package com.mivorio.dev137436.app222581;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's ad handlers, the no-op ones (no ad network is contacted): a screen's content-ad slot
 * is offered to each ready handler, highest priority first; with none ready it stays empty and
 * hidden.
 */
public final class AdManager {

    /** Told by a handler what became of an ad it was asked to show. */
    public interface AdListener {
    }

    private static final List<AdHandler> handlers = new ArrayList<>();

    static {
        Collections.addAll(handlers, new NoOpBannerAd(), new NoOpNativeAd(), new NoOpOfferAd(), new NoOpPopupAd());
        Collections.sort(handlers, (a, b) -> b.getPriority() - a.getPriority());
    }

    private AdManager() {
    }

    static boolean showContentAd(Activity activity, ViewGroup slot) {
        for (AdHandler handler : handlers) {
            if (handler.isReady() && handler.showAd(activity, slot, null)) {
                slot.setVisibility(View.VISIBLE);
                return true;
            }
        }
        slot.removeAllViews();
        slot.setVisibility(View.GONE);
        return false;
    }
}
