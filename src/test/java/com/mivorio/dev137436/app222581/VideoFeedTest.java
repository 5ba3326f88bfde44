/*
 * Checks the video feed screen end to end under Robolectric: a local server serves a fixed Atom
 * feed, the feed URL goes into default preferences, and VideoFeedActivity is started. The
 * YouTubeService intent that the activity queues is then run by hand. The test checks the rows
 * shown, that a second start within the refresh interval does not fetch again, that the refresh
 * menu item forces a fetch, and that a refresh uses the URL its activity read, not a later
 * preference value.
 */
package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {
    /**
     * Two entries; the second has no media:title and no thumbnail size, so its row is built from
     * the entry title and the description.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Example channel</title>"
            + "<entry><id>yt:video:v1</id><yt:videoId>v1</yt:videoId><title>First video</title>"
            + "<published>2026-12-01T10:00:00+00:00</published><media:group><media:title>First video</media:title>"
            + "<media:thumbnail url=\"http://127.0.0.1:1/v1.jpg\" width=\"480\" height=\"360\"/>"
            + "<media:description>The first one</media:description></media:group></entry>"
            + "<entry><id>yt:video:v2</id><yt:videoId>v2</yt:videoId><title>Second video</title>"
            + "<published>2026-12-02T10:00:00+00:00</published><media:group>"
            + "<media:thumbnail url=\"http://127.0.0.1:1/v2.jpg\"/><media:description>The second one</media:description>"
            + "</media:group></entry></feed>";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen and runs the feed service it starts, until its list is loaded. */
    private VideoFeedActivity start() throws InterruptedException {
        // setup() takes the activity through create, start and resume, which is where it may queue
        // the feed service.
        ActivityController<VideoFeedActivity> controller = Robolectric.buildActivity(VideoFeedActivity.class).setup();
        runFeedService();
        return controller.get();
    }

    private boolean runFeedService() {
        // Takes the next queued service start; null means the screen queued no fetch.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return false;
        }
        Robolectric.buildIntentService(YouTubeService.class, started).create().handleIntent();
        // Idling delivers any results the service posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static RecyclerView list(VideoFeedActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Polls up to 300 rounds of 10 ms until the adapter has items.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An explicit measure and layout at 480×800 makes the RecyclerView create child views, so
        // getChildAt returns rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void theChannelsVideosAreListedAndRefreshedAtMostEveryFiveMinutes() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counts requests, so the test can tell whether a start or a refresh really went to
            // the network.
            fetches.incrementAndGet();
            byte[] body = FEED.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/atom+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/videos.xml";
            // commit() writes synchronously, so the activity sees the URL when it starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FEED_URL", feed).commit();
            VideoFeedActivity first = start();
            assertEquals(1, fetches.get());
            RecyclerView list = list(first);
            assertEquals(2, list.getAdapter().getItemCount());
            View row = list.getChildAt(1);
            assertEquals("Second video", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
            assertEquals("The second one", ((TextView) row.findViewById(R.id.description_text)).getText().toString());
            // The date text is the published value exactly as it appears in the feed.
            assertEquals("2026-12-02T10:00:00+00:00", ((TextView) row.findViewById(R.id.date_text)).getText().toString());

            VideoFeedActivity second = start();
            // The second start must show the cached list without a new request.
            assertEquals(1, fetches.get());
            assertEquals(2, list(second).getAdapter().getItemCount());
            second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            runFeedService();
            assertEquals(2, fetches.get());
            // After the forced refresh has run, nothing else may be queued.
            assertNull(shadowOf(app).getNextStartedService());

            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FEED_URL", feed + "?other").commit();
            // start() also runs and consumes the service this new activity queues, so the next
            // queued start comes from the first activity's refresh.
            start();
            first.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            // The first activity refreshes with the URL it read at its own start, not the changed
            // preference.
            assertEquals(feed, shadowOf(app).getNextStartedService().getStringExtra("URL"));
        } finally {
            server.stop(0);
        }
    }
}
