/*
 * Drives the radio screen end to end under Robolectric, using the audio and cache services taken
 * from AppHost to check playback and download state directly. Each test starts the activity and
 * calls pump after every click or menu pick, so queued work from the screen, the playlist manager
 * and the services runs before anything is asserted. Context menu picks are RoboMenuItems whose
 * group id chooses the action and whose item id is the row position. Tests needing network content
 * start a local HTTP server serving a fixed statistics page or a few fake audio bytes, and save a
 * playlist file pointing at it before the screen starts.
 */
package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Prefix of the action names asserted in the broadcast and service checks.
     */
    static final String PKG = "com.mivorio.dev137436.app222581.";
    final Application app = RuntimeEnvironment.getApplication();
    AppHost host;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<Radio20162> controller;
    Radio20162 radio;

    @Before
    public void bindServices() {
        // A host is built before every test, and the audio and cache fields keep its two services
        // for direct state checks.
        host = new AppHost();
        audio = host.audio;
        cache = host.cache;
    }

    void pump() {
        host.pump();
    }

    Radio20162 start() {
        // setup() brings the activity up to resumed; pump then lets the playlist load or expansion
        // finish before any row is read.
        controller = Robolectric.buildActivity(Radio20162.class).setup();
        radio = controller.get();
        pump();
        return radio;
    }

    RecyclerView list() {
        RecyclerView list = radio.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 480 by 800 makes the RecyclerView create its row
        // views. getChildAt then returns the visible row at that index, which equals the adapter
        // position only while the list is unscrolled.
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
        // The first start has no saved file, so the screen expands the resource arrays and saves
        // them, leaving status SAVED and the JSON file on disk.
        assertEquals(PlaylistStatus.SAVED, Radio20162_PlaylistManager.readStatus(app));
        assertTrue(new java.io.File(app.getFilesDir(), "Radio20162_playlist.json").exists());

        // Clearing first makes index 0 the first broadcast caused by the refresh.
        shadowOf(app).clearBroadcastIntents();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        pump();
        // Refresh runs a new expansion, seen in the PLAYLIST_EXPANDED broadcast, and the list
        // keeps one row per title.
        assertEquals(PKG + "Radio20162.PlaylistManager.broadcast.PLAYLIST_EXPANDED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }

    void click(int id) {
        radio.findViewById(id).performClick();
        pump();
    }

    String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    void menu(int group, int position) {
        // The row position doubles as the item id, and the group id picks which context action the
        // screen runs.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        radio.onContextItemSelected(item);
        pump();
    }

    @Test
    public void tappingAStationPlaysItWithTitleTimeAndPauseSwap() {
        start();
        list().getChildAt(0).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals("Example FM", text(R.id.track_title));
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        // Advancing the main looper clock by 2.1 s lets the player position and the screen's
        // periodic time update run, so the elapsed time reads "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(list().getChildAt(0).isActivated());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // While paused, 600 ms on the clock leaves the elapsed time hidden; pressing play makes it
        // visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.time_current).getVisibility());
    }

    /** The URL the player holds and the text of the playback notification. */
    String playerSourceAndNotification() {
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        // Joins the data source of the player held by the service's playback command with the
        // notification text, so one string checks both.
        return shadowOf(audio.playbackCommand.player).getDataSource() + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void anotherStationTappedOrPlayedFromItsMenuReplacesTheOneThatPlays() {
        String[] files = app.getResources().getStringArray(R.array.Radio20162_track_files);
        start();
        list().getChildAt(0).performClick();
        pump();
        list().getChildAt(2).performClick();
        pump();
        assertEquals("The Morning Show", text(R.id.track_title));
        // Tapping row 2 while row 0 plays switches the player's source and the notification to the
        // new station, with "(playing)" after its title.
        assertEquals(DataSource.toDataSource(files[2]) + " The Morning Show (playing)", playerSourceAndNotification());

        click(R.id.pause);
        // Group 14 on row 0 plays station 0 from its context menu, replacing the paused station.
        menu(14, 0);
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(files[0]) + " Example FM (playing)", playerSourceAndNotification());
    }

    @Test
    public void stopPreviousAndNextDriveThePlayback() {
        start();
        list().getChildAt(0).performClick();
        pump();
        click(R.id.next);
        assertEquals("Example Jazz", text(R.id.track_title));
        // Next moves the playlist index that the audio service holds from 0 to 1.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Example FM", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() {
        start();
        // Shuffle flips on each click, so the third click leaves it on. Repeat cycles from off
        // through one track and all tracks back to off, and the options item then sets repeat all
        // directly.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        // A fresh activity has to read both modes back, which shows they were persisted and not
        // just held by the destroyed instance.
        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, ((PlaylistAdapter) list().getAdapter()).items.playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((PlaylistAdapter) list().getAdapter()).items.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatPlaysFromTheMenuAndATracksFromItsMenu() {
        start();
        list().getChildAt(0).performClick();
        pump();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to", the playing title and its file path, separated by
        // single spaces.
        assertEquals("Listening to Example FM " + app.getResources().getStringArray(R.array.Radio20162_track_files)[0],
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on row 2 shares that row's track instead of the one playing.
        menu(4, 2);
        assertTrue(shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to The Morning Show"));
    }

    @Test
    public void goToCurrentTrackNeedsAPlayingTrack() {
        start();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        list().getChildAt(3).performClick();
        pump();
        // Clearing toasts after row 3 starts means a null latest toast proves the second goto
        // showed none.
        ShadowToast.reset();
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void theMenuOpensThePreferencesAndTheVideoFeed() {
        start();
        android.view.Menu options = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu();
        options.performIdentifierAction(R.id.preferences, 0);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        options.performIdentifierAction(R.id.video_feed, 0);
        assertEquals(VideoFeedActivity.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
    }

    /** Android's answer to the screen's last permission request, the user allowing: it grants only what the manifest requests. */
    void allowLastPermissionRequest() throws Exception {
        // Result codes default to 0, which is PERMISSION_GRANTED, so only permissions absent from
        // the manifest need an explicit DENIED. Granted ones are also granted on the application
        // shadow, so later permission checks agree with the reported result.
        ShadowActivity.PermissionsRequest request = shadowOf(radio).getLastRequestedPermission();
        List<String> requested = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (requested.contains(request.requestedPermissions[i])) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        radio.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void aNotificationSoundIsSetThroughBothPermissions() throws Exception {
        // External storage is reported mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings app op errored, picking group 2 on row 3 first shows a dialog,
        // and confirming it opens the MANAGE_WRITE_SETTINGS screen for a result.
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        menu(2, 3);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(radio).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the result is delivered, as if the user had enabled it, and the
        // screen then asks for runtime permissions with request code 2.
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(radio).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(radio).getLastRequestedPermission().requestCode);
        allowLastPermissionRequest();
        pump();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be the ringtone service's RINGTONE_SET, whose data URI is now
        // the default notification sound.
        Intent result = sent.get(sent.size() - 1);
        assertEquals(PKG + "SetRingtoneService.RINGTONE_SET", result.getAction());
        assertEquals(result.getData(), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** A saved playlist of (path, type) tracks, fresh, that the screen loads when it starts. */
    void savePlaylist(String... tracks) throws Exception {
        // Arguments alternate path and type, so n is the number of pairs; a trailing odd argument
        // is ignored.
        int n = tracks.length / 2;
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = tracks[2 * i];
            // Titles are "Track 0", "Track 1" and so on, and the same array is passed again as
            // descriptions.
            titles[i] = "Track " + i;
            types[i] = tracks[2 * i + 1];
        }
        Playlist playlist = new Playlist.PlaylistExpander("Radio20162/radio_playlist_222581_137436_20162", "Radio")
                .expand(files, titles, titles, types).build();
        // Mode 0 is MODE_PRIVATE, so this replaces any earlier file under the name the playlist
        // manager loads, and writing it now keeps it fresh.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Radio20162_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    static HttpServer serve() throws Exception {
        // Port 0 lets the system choose a free port, which callers read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in 7.html get a fixed one-line HTML statistics page; every other path
            // gets the same fake audio bytes, labelled audio/mpeg only when the path ends in .mp3.
            byte[] body = exchange.getRequestURI().getPath().endsWith("7.html")
                    ? "<html><body>7,1,9,50,31,96,Now On Air</body></html>".getBytes() : "ID3-audio-bytes".getBytes();
            exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The body length is known in advance, so it is sent as a fixed-length 200 response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    String trackInfo(int group, int position, int view) throws InterruptedException {
        // Resetting the flag makes the loop below wait for this request's dialog, not an earlier
        // one.
        radio.showingTrackInfo = false;
        menu(group, position);
        // The info is fetched on another thread, so the loop sleeps and pumps up to 300 times, 10
        // ms apart, about three seconds in all.
        for (int i = 0; i < 300 && !radio.showingTrackInfo; i++) {
            Thread.sleep(10);
            pump();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(view)).getText().toString();
        // Robolectric prepares a managed dialog only when it creates it, so it is made anew each time.
        radio.removeDialog(2);
        return shown;
    }

    @Test
    public void trackInfoShowsStreamStatisticsTagsOrTheErrorToast() throws Exception {
        HttpServer server = serve();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // The four rows are the served stream, the served mp3, a missing local file and
            // station_id.wav.
            savePlaylist(base + "live/stream", "STREAM", base + "show.mp3", "AUDIO", "missing.wav", "AUDIO", "station_id.wav", "AUDIO");
            // The shadow retriever reports "The Band" as artist for the served mp3, giving row 1 a
            // tag to show.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "show.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            start();
            RoboMenuItem info = new RoboMenuItem(3);
            info.setGroupId(6);
            // Group 6 on row 3 requests track info, and the activity is recreated while the
            // request is still pending.
            radio.onContextItemSelected(info);
            controller.recreate();
            radio = controller.get();
            // Android shows the saved progress dialog again before the playlist is back; Robolectric does not.
            radio.showDialog(3);
            pump();
            // The pending request for row 3 ends in the error toast on the new activity.
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            // Row 0 shows stream statistics, row 1 shows its artist tag, and row 2, whose file is
            // missing, gets the error toast instead of a dialog.
            assertTrue(trackInfo(6, 0, R.id.shoutcast_text).contains("Listeners: 7 now, 31 in all"));
            assertEquals("The Band", trackInfo(6, 1, R.id.artist_text));
            menu(6, 2);
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        HttpServer server = serve();
        String show = "http://127.0.0.1:" + server.getAddress().getPort() + "/show.mp3";
        // Registering a 60 s duration with a 10 ms preparation delay lets the shadow player
        // prepare this URL once it is downloaded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(show), new ShadowMediaPlayer.MediaInfo(60000, 10));
        try {
            savePlaylist(show, "AUDIO");
            start();
            // Group 11 downloads row 0 and then plays it; after stopping, the same pick plays the
            // track again.
            menu(11, 0);
            assertTrue(cache.isComplete(show) && audio.isPlaying());
            assertEquals("Track 0", text(R.id.track_title));
            click(R.id.stop);
            menu(11, 0);
            assertTrue(audio.isPlaying());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadCancelDeleteAndResetGoThroughTheCacheService() throws Exception {
        HttpServer server = serve();
        String show = "http://127.0.0.1:" + server.getAddress().getPort() + "/show.mp3";
        try {
            savePlaylist(show, "AUDIO");
            start();
            ContextMenuBuilder trackMenu = new ContextMenuBuilder(radio);
            // Builds row 0's real context menu to check that the group 18 item is titled "Reset".
            list().getChildAt(0).createContextMenu(trackMenu);
            String reset = null;
            for (int i = 0; i < trackMenu.size(); i++) {
                if (trackMenu.getItem(i).getGroupId() == 18) {
                    reset = trackMenu.getItem(i).getTitle().toString();
                }
            }
            assertEquals("Reset", reset);
            // Group 12 only downloads, so the player stays stopped while the cached file holds
            // exactly the bytes the server sent.
            menu(12, 0);
            assertTrue(cache.isComplete(show) && audio.isStopped());
            File file = new File(cache.getFilePath(show));
            assertEquals("ID3-audio-bytes", new String(java.nio.file.Files.readAllBytes(file.toPath())));

            // The status is forced to DOWNLOADING so that cancel applies, and group 13 then starts
            // the downloader with its CANCEL action.
            cache.setStatus(show, CacheItem.CacheStatus.DOWNLOADING);
            RoboMenuItem cancel = new RoboMenuItem(0);
            cancel.setGroupId(13);
            radio.onContextItemSelected(cancel);
            assertEquals(PKG + "FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());

            // Group 18 resets the entry, bringing its progress from 40 back to 0.
            cache.setProgress(show, 40);
            menu(18, 0);
            assertEquals(0, cache.getItem(show).progress);

            menu(19, 0);
            // Group 19 deletes the download off the main thread, so this polls until the entry is
            // no longer complete and then checks the file is gone.
            for (int i = 0; i < 300 && cache.isComplete(show); i++) {
                Thread.sleep(10);
                pump();
            }
            assertTrue(!file.exists() && !cache.isComplete(show));
        } finally {
            server.stop(0);
        }
    }
}
