package com.mivorio.dev137436.app222581;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step every interval while blinking: the task runs the step and posts itself again.
 * The caller starts it by posting task and setting blinking, and stops it by removing task.
 */
public final class BlinkHelper {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean blinking;
    final Runnable task;

    public BlinkHelper(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                if (blinking) {
                    step.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
