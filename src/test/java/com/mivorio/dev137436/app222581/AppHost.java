/*
 * Stands in for the system around the app's screens under Robolectric. The constructor makes
 * bindService return the binders of the two service instances created with the host. It also gives
 * each track file of the Radio20162 playlist a ten-minute length so the shadow media player can
 * prepare them. pump then repeatedly advances the main looper and hands each recorded service
 * start either to those instances or to a freshly built IntentService.
 */
package com.mivorio.dev137436.app222581;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * What Android does for the app's screens under Robolectric: binds them to live AudioService
 * and AudioCacheService instances and delivers each service start to its service.
 */
class AppHost {
    static final String PKG = "com.mivorio.dev137436.app222581.";
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    AppHost() {
        // The AudioService binding is matched on its audio.action.START action as well as its
        // class; the cache service binding on the class alone.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PKG + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        for (String url : app.getResources().getStringArray(R.array.Radio20162_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 10));
        }
    }

    /** Delivers what the app started to its services, until all is done. */
    void pump() {
        // At most 50 rounds of 20 ms, about one second of looper time, so services that keep
        // starting one another still end the loop.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                continue; // what Robolectric records of a screen's binding, not a start
            } else if (name.equals(AudioService.class.getName())) {
                // Each start gets the round number as its start ID.
                audio.onStartCommand(intent, 0, i);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, i);
            } else {
                try {
                    // Any other component is taken to be an IntentService and run synchronously on
                    // this thread; a class name that doesn't resolve fails the run.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
