/*
 * Exercises several app helpers under Robolectric: a stream status lookup against a local HTTP
 * server, the ringtone-setting intent service and the broadcast it sends back, the content ad
 * slot, interstitial callback timing, colour naming, time formatting and the blink loop. Work that
 * posts to the main thread is driven by sleeping and idling the main looper until the expected
 * result appears. Each test builds its own fixtures, and any local server is stopped in a finally
 * block.
 */
package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndHelpersTest {
    /**
     * Extra keys and result actions of the service are namespaced with this prefix, so setSound
     * builds its extras from it and the tests compare broadcast actions against it.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app222581.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private static HttpServer statusPages() throws Exception {
        // Port 0 lets the system pick a free loopback port; tests read it back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The response body depends only on the path prefix. The test below expects this line
            // to give 12 current listeners, online 1, peak 40, max 100, total 230 and bitrate 128,
            // with the rest after the sixth comma kept whole as the name, commas included.
            byte[] body = (path.startsWith("/live/") ? "<html><body>12,1,40,100,230,128,Artist - Song, live</body></html>"
                    : "<html><body>Server busy</body></html>").getBytes();
            // Only /gone/ paths answer 404; every other path answers 200, so /busy/ gets a
            // readable page that holds no statistics.
            exchange.sendResponseHeaders(path.startsWith("/gone/") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Runs a stream lookup through its listener, waiting for the main-thread answer. */
    private static List<Object> lookUp(String url) throws InterruptedException {
        // Records every listener call in arrival order: statuses as Integer and sources as
        // StreamSource, so a test can check both which calls came and their order.
        List<Object> heard = new ArrayList<>();
        new StreamCallbacks(new StreamCallbacks.StreamListener() {
            @Override
            public void onStreamSourceReady(StreamSource source) {
                heard.add(source);
            }

            @Override
            public void onStreamStatus(String html, int status) {
                heard.add(status);
            }
        }).execute(url);
        // Polls for up to 500 rounds of 10 ms, idling the main looper each round so posted
        // callbacks run. It stops only once the last entry is a StreamSource, so a status report
        // alone does not end the wait; on timeout the partial list is returned.
        for (int i = 0; i < 500 && (heard.isEmpty() || !(heard.get(heard.size() - 1) instanceof StreamSource)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard;
    }

    @Test
    public void streamStatisticsComeFromTheStatusPageBesideTheStream() throws Exception {
        HttpServer server = statusPages();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            List<Object> heard = lookUp(base + "/live/stream");
            // A good page gives the source as the first and only call, with no status before it.
            StreamSource source = (StreamSource) heard.get(0);
            assertEquals(1, source.online);
            assertEquals(12, source.currentListeners);
            assertEquals(230, source.totalListeners);
            assertEquals(40, source.peakListeners);
            assertEquals(100, source.maxListeners);
            assertEquals(128, source.bitrate);
            assertEquals("Artist - Song, live", source.getName());

            heard = lookUp(base + "/busy/stream");
            // List equality checks order too: the status is reported first, then the empty source.
            assertEquals(List.of(StreamCallbacks.STATUS_MALFORMED, StreamSource.none()), heard);
            heard = lookUp(base + "/gone/stream");
            assertEquals(List.of(StreamCallbacks.STATUS_UNREACHABLE, StreamSource.none()), heard);
        } finally {
            server.stop(0);
        }
    }

    private Intent setSound(String path, int type) {
        // Only path and title are set; the path chooses between a track the service can find and
        // one it cannot.
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.path = path;
        builder.title = "Station ident";
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", builder.build());
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio20162");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so its broadcast is already
        // recorded when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts from earlier calls stay recorded, so the last one is this call's result; if
        // none were sent at all, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void anAssetTrackBecomesTheDefaultNotificationSound() {
        Intent result = setSound("station_id.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
        // The data URI of the result broadcast must equal the new default notification sound.
        assertEquals(result.getData(), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The first insert recorded in this test, into external audio, must be flagged as a
        // notification and not as a ringtone.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(Boolean.TRUE, insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(Boolean.FALSE, insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // A path that cannot be found must produce the ERROR action instead of RINGTONE_SET.
        assertEquals(PREFIX + "ERROR", setSound("missing.wav", RingtoneManager.TYPE_ALARM).getAction());
    }

    @Test
    public void withOnlyNoOpHandlersTheContentAdSlotStaysEmptyAndHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout slot = new LinearLayout(activity);
        // A placeholder child, so the test can show that tracking clears existing content rather
        // than just adding none.
        slot.addView(new TextView(activity));
        ActivityTracker.track(activity, slot);
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());
    }

    /**
     * Test double whose one loads flag drives readiness, loading and showing together; load does
     * nothing, and the activity argument is ignored, so null can be passed.
     */
    static class Interstitial extends InterstitialHelperBase {
        final DisplayTiming timing;
        final boolean loads;

        Interstitial(DisplayTiming timing, boolean loads) {
            this.timing = timing;
            this.loads = loads;
        }

        @Override
        protected boolean isReady() {
            return loads;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean loadAd(Activity activity) {
            return loads;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return loads;
        }

        @Override
        protected DisplayTiming getTiming() {
            return timing;
        }
    }

    /** How many times the callback has run: after show, after closing, after a failure. */
    private static List<Integer> runs(DisplayTiming timing, boolean loads) {
        // A one-element array so the lambda can change the count.
        int[] count = {0};
        List<Integer> counts = new ArrayList<>();
        Interstitial ad = new Interstitial(timing, loads);
        // The count is sampled after show, after onClosed and after onFailed, in that order.
        ad.show(null, () -> count[0]++);
        counts.add(count[0]);
        ad.onClosed();
        counts.add(count[0]);
        ad.onFailed();
        counts.add(count[0]);
        return counts;
    }

    @Test
    public void interstitialCallbackRunsOnceAtItsTiming() {
        assertEquals(List.of(1, 1, 1), runs(DisplayTiming.RUN_BEFORE_SHOWING, true));
        assertEquals(List.of(1, 1, 1), runs(DisplayTiming.RUN_AFTER_SHOWING, true));
        // RUN_ON_CLOSED holds the callback until onClosed; RUN_BEFORE_SHOWING and
        // RUN_AFTER_SHOWING run it during show. None of them runs it a second time.
        assertEquals(List.of(0, 1, 1), runs(DisplayTiming.RUN_ON_CLOSED, true));
        // When the ad cannot load, even RUN_ON_CLOSED runs the callback during show.
        assertEquals(List.of(1, 1, 1), runs(DisplayTiming.RUN_ON_CLOSED, false));
        Interstitial failing = new Interstitial(DisplayTiming.RUN_ON_CLOSED_OR_FAILED, true);
        int[] count = {0};
        failing.show(null, () -> count[0]++);
        // RUN_ON_CLOSED_OR_FAILED lets a failure run the callback.
        failing.onFailed();
        assertEquals(1, count[0]);
        Interstitial closedOnly = new Interstitial(DisplayTiming.RUN_ON_CLOSED, true);
        closedOnly.show(null, () -> count[0]++);
        // The counter is shared, so staying at 1 shows that a failure does not run a RUN_ON_CLOSED
        // callback.
        closedOnly.onFailed();
        assertEquals(1, count[0]);
    }

    @Test
    public void timeFormatAddsHoursFromAnHourOnAndColoursGetTheNearestName() {
        // Colours are ARGB ints; each must map to the nearest named colour.
        assertEquals("red", ColorNames.nameOf(app, 0xFFEE1111));
        assertEquals("blue", ColorNames.nameOf(app, 0xFF1010C0));
        // A negative time clamps to 0:00.
        assertEquals("0:00", TimeFormat.format(-1));
        // 245,999 ms is 245 whole seconds (the remainder is dropped), which is 4 minutes 5
        // seconds, giving 4:05.
        assertEquals("4:05", TimeFormat.format(245_999));
        // 3,607,000 ms is 3607 s, which is 1 h 0 min 7 s; the hours field appears and the minutes
        // are zero-padded to 1:00:07.
        assertEquals("1:00:07", TimeFormat.format(3_607_000));
    }

    @Test
    public void blinkHelperRepeatsItsStepOnlyWhileBlinking() {
        int[] steps = {0};
        BlinkHelper blinker = new BlinkHelper(() -> steps[0]++);
        blinker.blinking = true;
        // Posting the task once starts the loop; with blinking set, it keeps scheduling itself.
        blinker.handler.post(blinker.task);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // 1100 ms of simulated time must produce exactly three steps.
        assertEquals(3, steps[0]);
        blinker.blinking = false;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // With blinking cleared, the task stops rescheduling itself, so the count stays at three.
        assertEquals(3, steps[0]);
    }
}
