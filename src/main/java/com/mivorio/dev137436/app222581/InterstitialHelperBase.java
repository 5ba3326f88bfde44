/*
 * Base for interstitial ad helpers. Subclasses supply loading and a DisplayTiming, and show()
 * stores a success callback and runs it at the point that timing picks: before loading, after
 * loading, on close, or on failure. After each of these points ActivityTracker.interstitialHandled
 * is called. Separately, one static receiver listens for playback STATE_CHANGED broadcasts and,
 * while awaitingItem is set, stores the current item from the first Paused state it sees.
 */
package com.mivorio.dev137436.app222581;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean awaitingItem;
    static boolean stateKnown;
    static AudioItem currentItem;
    static Context context;
    private static AudioServiceReceiver receiver;
    private Runnable callback;
    boolean enabled = true;

    protected abstract boolean isReady();

    protected abstract void load();

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean canShow(Activity activity);

    protected abstract DisplayTiming getTiming();

    /**
     * Returns what loadAd returned. With RUN_BEFORE_SHOWING the callback runs first, and a failed
     * load then calls interstitialHandled a second time, though the callback itself is already
     * cleared. With RUN_AFTER_SHOWING it runs right after loadAd whatever the result. Other
     * timings run it here only when loading fails, otherwise from onClosed or onFailed.
     */
    public final boolean show(Activity activity, Runnable successCallback) {
        this.callback = successCallback;
        if (getTiming() == DisplayTiming.RUN_BEFORE_SHOWING) {
            runCallback();
            ActivityTracker.interstitialHandled();
        }

        boolean isLoaded = loadAd(activity);
        if (!isLoaded || getTiming() == DisplayTiming.RUN_AFTER_SHOWING) {
            runCallback();
            ActivityTracker.interstitialHandled();
        }

        return isLoaded;
    }

    protected void onDismissed() {
    }

    /**
     * interstitialHandled is called on close for every timing, even when the callback does not
     * run.
     */
    protected final void onClosed() {
        if (getTiming() == DisplayTiming.RUN_ON_CLOSED || getTiming() == DisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
            runCallback();
        }
        ActivityTracker.interstitialHandled();
    }

    protected final void onFailed() {
        if (getTiming() == DisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
            runCallback();
        }
        ActivityTracker.interstitialHandled();
    }

    /**
     * Clears the callback after running it, so each show() call runs its callback at most once.
     */
    private void runCallback() {
        if (callback != null) {
            callback.run();
            callback = null;
        }
    }

    /**
     * Only one static receiver exists; further calls do nothing until unregisterReceiver clears
     * it.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app222581.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * An IllegalArgumentException from unregistering is only logged, and the field is cleared
     * either way, so a later registerReceiver registers afresh.
     */
    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || !"com.mivorio.dev137436.app222581.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            String stateString = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.STATE");
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
            // Only the Paused state is acted on; every other state is ignored.
            switch (playbackState) {
                case Paused:
                    if (InterstitialHelperBase.awaitingItem) {
                        InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app222581.extra.CURRENT_ITEM");
                        InterstitialHelperBase.awaitingItem = false;
                    }
                    break;
            }
        }
    }
}
