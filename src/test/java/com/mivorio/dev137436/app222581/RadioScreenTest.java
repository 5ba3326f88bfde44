package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    static final String PKG = "com.mivorio.dev137436.app222581.";
    final Application app = RuntimeEnvironment.getApplication();
    AudioService audio;
    AudioCacheService cache;
    ActivityController<Radio20162> controller;
    Radio20162 radio;

    @Before
    public void bindServices() {
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PKG + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        for (String url : app.getResources().getStringArray(R.array.Radio20162_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 10));
        }
    }

    /** Delivers what the app started to its services, as Android would, until all is done. */
    void pump() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                continue; // what Robolectric records of the screen's binding, not a start
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, i);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, i);
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    Radio20162 start() {
        controller = Robolectric.buildActivity(Radio20162.class).setup();
        radio = controller.get();
        pump();
        return radio;
    }

    RecyclerView list() {
        RecyclerView list = radio.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    String rowTitle(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void stationListComesThroughThePlaylistManagerAndRefreshRebuildsIt() {
        start();
        String[] titles = app.getResources().getStringArray(R.array.Radio20162_track_titles);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(0));
        assertEquals(PlaylistStatus.SAVED, Radio20162_PlaylistManager.readStatus(app));
        assertTrue(new java.io.File(app.getFilesDir(), "Radio20162_playlist.json").exists());

        shadowOf(app).clearBroadcastIntents();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        pump();
        assertEquals(PKG + "Radio20162.PlaylistManager.broadcast.PLAYLIST_EXPANDED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }
}
