/*
 * Exercises the audio cache against a local HTTP server. The tests cover AudioCacheService
 * downloading, answering for a cached file, deleting, and saving and loading its index, as well as
 * FileDownloader's error and cancel broadcasts. Services start other services through the shadow
 * application, and runStartedService stands in for the system by running the next recorded start
 * synchronously. Assertions read the broadcasts recorded by the shadow application, filtered by
 * action prefix or taking the last one of an action.
 */
package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String PKG = "com.mivorio.dev137436.app222581.";
    /**
     * Any bytes do; the test checks that they arrive unchanged in the cached file.
     */
    static final byte[] SONG = "RIFF-not-really-a-song-but-bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which base then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mp3 get the song as audio/mpeg and others get an HTML page, while
            // any path starting /missing answers 404. So /missing.mp3 is a 404 with the song body
            // and /page.html is a 200 HTML page.
            byte[] body = path.endsWith(".mp3") ? SONG : "<html>nope</html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    static void idle() {
        // Runs every task already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the IntentService that the code under test last started, as Android would. */
    void runStartedService() {
        // Takes the start out of the recorded queue, so each call moves on to the next one; it
        // expects a start to be there.
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            Class<? extends android.app.IntentService> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.IntentService.class);
            Robolectric.buildIntentService(type, intent).create().handleIntent();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Idles afterwards so work the service posted to the main thread runs before the test goes
        // on.
        idle();
    }

    List<String> broadcasts(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only actions under the prefix, in the order sent, with the prefix stripped;
            // PKG + AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED.
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    Intent lastBroadcast(String action) {
        // The last match wins; the result is null when the action was never sent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * The cache service reads the URL from the FROM_URI extra, and the action name selects the
     * operation.
     */
    static Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(PKG + "AudioCache.action." + action);
        intent.putExtra(PKG + "extra.FROM_URI", uri);
        return intent;
    }

    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String uri = base + "show.mp3";
        // The start only queues the download: the status stays QUEUED until the started
        // IntentService is run.
        controller.withIntent(cacheIntent("DOWNLOAD", uri)).startCommand(0, 1);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus(uri));
        runStartedService();
        // The whole broadcast sequence is checked in order, with three status changes around
        // DOWNLOADING and DOWNLOADED.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
                broadcasts(PKG + "AudioCache.broadcast."));
        String path = service.getFilePath(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isComplete(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));

        // Asking again for a completed file is answered with ALREADY_IN_CACHE and the same path,
        // with no download run.
        controller.withIntent(cacheIntent("DOWNLOAD", uri)).startCommand(0, 2);
        assertEquals(path, lastBroadcast(PKG + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PKG + "extra.TO_PATH"));

        controller.withIntent(cacheIntent("DELETE", uri)).startCommand(0, 3);
        // The delete finishes asynchronously, so the test polls up to 500 times at 10 ms, about
        // five seconds, idling the main looper each time until DELETED is recorded.
        for (int i = 0; i < 500 && lastBroadcast(PKG + "AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(new File(path).exists());
        assertFalse(service.isComplete(uri));
        assertEquals(path, lastBroadcast(PKG + "AudioCache.broadcast.DELETED").getStringExtra(PKG + "extra.TO_PATH"));

        String missing = base + "missing.mp3";
        // A 404 ends in an ERROR broadcast that names the URL and carries the status code in its
        // message.
        controller.withIntent(cacheIntent("DOWNLOAD", missing)).startCommand(0, 4);
        runStartedService();
        Intent error = lastBroadcast(PKG + "AudioCache.broadcast.ERROR");
        assertEquals(missing, error.getStringExtra(PKG + "extra.FILE"));
        assertTrue(error.getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // Entries are set directly so the saved index holds one known, completed item.
        first.get().setFilePath("http://example.com/a.mp3", "/data/a.mp3");
        first.get().setCompleted("http://example.com/a.mp3", true);
        first.withIntent(new Intent(PKG + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        first.withIntent(new Intent(PKG + "AudioCache.action.LOAD_CACHE")).startCommand(0, 2);
        // After SAVE_CACHE and LOAD_CACHE only one service start is recorded, because the load is
        // held back until the save has run.
        assertEquals("the load waits for the save", 1, shadowOf(app).getAllStartedServices().size());
        runStartedService();
        // The file name is the package name with _cache.dat appended.
        assertEquals("com.mivorio.dev137436.app222581_cache.dat",
                lastBroadcast(PKG + "AudioCache.broadcast.SAVED").getStringExtra(PKG + "extra.FILENAME"));
        // Running the save starts the loader. Taking its start here means it never runs for the
        // first service, and the next runStartedService picks up the second service's load.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        first.destroy();

        // A new instance starts empty; only LOAD_CACHE brings the entry back, as complete and with
        // the same path.
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        assertFalse(second.get().contains("http://example.com/a.mp3"));
        second.withIntent(new Intent(PKG + "AudioCache.action.LOAD_CACHE")).startCommand(0, 1);
        runStartedService();
        assertTrue(lastBroadcast(PKG + "AudioCache.broadcast.LOADED") != null);
        assertTrue(second.get().isComplete("http://example.com/a.mp3"));
        assertEquals("/data/a.mp3", second.get().getFilePath("http://example.com/a.mp3"));
    }

    private Intent download(String uri, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(PKG + "extra.FROM_URI", uri);
        intent.putExtra(PKG + "extra.TO_PATH", toPath);
        // text/html is refused, which the page.html case relies on.
        intent.putStringArrayListExtra(PKG + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        return intent;
    }

    @Test
    public void downloaderReportsItsErrorsAndCancel() {
        String to = new File(app.getFilesDir(), "out.mp3").getPath();
        // Each case gives a URL, a target path, and a text the error message must contain: a 404,
        // a refused content type, and a null target path that yields the invalid-parameters
        // message.
        String[][] cases = {{base + "missing.mp3", to, "404"}, {base + "page.html", to, "Unacceptable content-type."},
                {base + "show.mp3", null, app.getString(R.string.error_invalid_parameters)}};
        for (String[] c : cases) {
            Robolectric.buildIntentService(FileDownloader.class, download(c[0], c[1])).create().handleIntent();
            String message = lastBroadcast(PKG + "FileDownloader.broadcast.ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(c[2]));
            // Cleared so that lastBroadcast sees only the current case's error.
            shadowOf(app).clearBroadcastIntents();
        }
        // None of the failed downloads leaves a file at the target.
        assertFalse(new File(to).exists());

        Intent cancel = new Intent(PKG + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // CANCEL goes through onStartCommand directly rather than the worker, and a CANCELLED
        // broadcast is expected even with no download running.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
        assertTrue(lastBroadcast(PKG + "FileDownloader.broadcast.CANCELLED") != null);
    }
}
