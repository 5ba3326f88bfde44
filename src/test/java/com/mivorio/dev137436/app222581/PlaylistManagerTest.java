/*
 * Exercises the playlist manager service and the Playlist navigation rules under Robolectric. The
 * expand and load helpers build the intents the radio screen sends and run each one synchronously
 * through a created intent service. The broadcasts helper turns what the service announced into
 * "action status" strings and clears them, so each assertion sees only the last step's broadcasts.
 * Expand saves a playlist file in the app's files directory that load reads back, and the manager
 * holds the current playlist statically. The remaining tests build small in-memory playlists to
 * check advance, previous, shuffle and matching.
 */
package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Request actions, extras and reply broadcasts are named by appending a suffix to these
     * prefixes, so they must match the manager's own names exactly or no intent is recognised.
     */
    private static final String ACTION = "com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.action.";
    private static final String EXTRA = "com.mivorio.dev137436.app222581.PlaylistManager.extra.";
    private static final String BROADCAST = "com.mivorio.dev137436.app222581.Radio20162.PlaylistManager.broadcast.";
    /**
     * One file name is shared by expand's save and load's read.
     */
    private static final String FILE = "Radio20162_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The EXPAND request as Radio20162.expandPlaylist makes it. */
    private void expand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistFile = "Radio20162/radio_playlist_222581_137436_20162";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.sortOrder = Playlist.PlaylistMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev137436.app222581.Radio20162";
        // The configured playlist becomes the manager's current one before the request runs, and
        // the service fills its tracks from the four resource arrays named in the extras.
        Radio20162_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(ACTION + "EXPAND", null, app, Radio20162_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio20162_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio20162_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio20162_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio20162_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // This extra makes the service also write FILE, which is why expand yields both an
        // EXPANDED and a SAVED broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(intent);
    }

    private void load(long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Radio20162_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // A file older than this many milliseconds is reported STALE instead of loaded: one day
        // passes a file saved moments earlier, while 10 ms after a 20 ms sleep does not.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        run(intent);
    }

    private void run(Intent intent) {
        // Runs the service's create, handle and destroy steps on the calling thread, so its
        // broadcasts and file writes have finished when run returns.
        Robolectric.buildIntentService(Radio20162_PlaylistManager.class, intent).create().handleIntent().destroy();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Strips the prefix and appends the STATUS extra, giving for example
            // "PLAYLIST_NOT_LOADED NOT_FOUND", or "... null" when no status is attached.
            actions.add(intent.getAction().replace(BROADCAST, "") + " " + intent.getStringExtra(EXTRA + "STATUS"));
        }
        // Clearing here means the next call returns only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void expandSavesAndLoadBringsBackTheStations() {
        expand();
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts());
        // With the in-memory playlist dropped, the assertions below can only pass on what load
        // read back from the file.
        Radio20162_PlaylistManager.setCurrentPlaylist(null);
        load(86400000L);
        assertEquals(List.of("PLAYLIST_LOADED null"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, Radio20162_PlaylistManager.readStatus(app));
        Playlist playlist = Radio20162_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Radio20162_track_titles);
        assertEquals(titles.length, playlist.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.getItem(i).title);
        }
        // The first item's path is the raw first entry of the files array, and its type counts as
        // a stream.
        assertEquals(app.getResources().getStringArray(R.array.Radio20162_track_files)[0], playlist.getItemPath(0));
        assertTrue(playlist.getItem(0).type.isStream());
        assertEquals("Radio20162", playlist.folder);
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        // No expand has run yet in this test, so there is no file and the reply carries NOT_FOUND.
        load(86400000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, Radio20162_PlaylistManager.readStatus(app));
        expand();
        broadcasts();
        // Sleeping 20 ms ages the saved file past the 10 ms limit used next.
        Thread.sleep(20);
        load(10);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
        assertEquals(PlaylistStatus.STALE, Radio20162_PlaylistManager.readStatus(app));
        // Removes the saved file so no later load in this environment finds it.
        new File(app.getFilesDir(), FILE).delete();
    }

    /**
     * Builds size AUDIO tracks named track0.wav, track1.wav and so on, with the same array serving
     * as files, titles and descriptions, then sets the modes and starts at index 0.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.PlaylistMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio20162/list", "list");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "AUDIO";
        }
        expander.expand(files, files, files, types);
        expander.repeatMode = repeat;
        expander.sortOrder = mode;
        Playlist playlist = expander.build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        // With repeat OFF, ending the last of two tracks returns false and keeps index 1.
        // ALL_TRACKS wraps from 1 to 0. ONE_TRACK stays on 0 when a track ends, yet a MANUAL
        // advance still moves to 1.
        Playlist off = playlist(2, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        assertTrue(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, off.getCurrentIndex());
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, off.getCurrentIndex());

        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL);
        all.setCurrentIndex(1);
        assertTrue(all.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = playlist(2, Playlist.RepeatMode.ONE_TRACK, Playlist.PlaylistMode.SEQUENTIAL);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStopsOrGoesRound() {
        Playlist off = playlist(5, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SHUFFLE);
        Set<Integer> seen = new HashSet<>(Set.of(0));
        // The loop ends when advance returns false, and each index must be new; five distinct
        // indices counting the starting 0 prove every track played exactly once.
        while (off.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(seen.add(off.getCurrentIndex()));
        }
        assertEquals(5, seen.size());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SHUFFLE);
        // Over three tracks, ten advances with repeat all must never land on the same index twice
        // in a row, including when a new shuffle round begins.
        for (int i = 0; i < 10; i++) {
            int before = all.getCurrentIndex();
            assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
            assertTrue(all.getCurrentIndex() != before);
        }
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessRepeatingAll() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        // At index 0, OFF refuses to move back and stays put, while ALL_TRACKS wraps to the last
        // index, 2 of 3.
        assertFalse(off.moveToPrevious());
        assertEquals(0, off.getCurrentIndex());
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL);
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void matchesTheSamePlaylistWhateverItsCurrentTrack() {
        Playlist a = playlist(3, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        Playlist b = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SHUFFLE);
        b.setCurrentIndex(2);
        // Repeat mode, order and current index are ignored by matches; a playlist with another
        // path and name does not match, and neither does null.
        assertTrue(a.matches(b));
        assertFalse(a.matches(new Playlist.PlaylistExpander("Radio20162/other", "other").build()));
        assertFalse(a.matches(null));
    }
}
