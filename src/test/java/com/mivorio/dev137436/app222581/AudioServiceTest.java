/*
 * Drives AudioService and SoundboardService through start commands, with the shadow media player
 * standing in for audio playback. playing builds a service with a two-track playlist and starts it
 * on a chosen track, and command sends further actions. Each step advances the main looper so that
 * the player's scheduled callbacks run. broadcasts reads and then clears what was sent, so each
 * call sees only the broadcasts since the previous one.
 */
package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.mivorio.dev137436.app222581.";
    /**
     * Nothing listens on port 1; the shadow player is given media info for these URLs, so they
     * prepare and play without a network.
     */
    private static final String[] URLS = {"http://127.0.0.1:1/first.mp3", "http://127.0.0.1:1/second.mp3"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void media() {
        for (String url : URLS) {
            // Gives each track a one-minute length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
    }

    private static void idle() {
        // Advances main-looper time by 50 ms, running every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    private List<String> broadcasts(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(PKG + "broadcast." + name)) {
                values.add(intent.getStringExtra(PKG + "extra." + extra));
            }
        }
        // Clearing means a second call for the same name returns only newer values.
        shadowOf(app).clearBroadcastIntents();
        return values;
    }

    private AudioService playing(int index, Playlist.RepeatMode repeat) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Builds a playlist of the two URLs, titled First and Second.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio20162/test", "test");
        expander.expand(URLS, new String[]{"First", "Second"}, new String[]{"", ""}, new String[]{"AUDIO", "AUDIO"});
        // Set before build so the built playlist carries the repeat mode.
        expander.repeatMode = repeat;
        service.setPlaylist(expander.build());
        // The play action comes from the service itself, and the intent names the service class
        // explicitly.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", index);
        play.putExtra(PKG + "extra.PLAYER_TYPE", 3);
        service.onStartCommand(play, 0, 1);
        idle();
        return service;
    }

    private void command(AudioService service, String action) {
        // Every later command uses start ID 2.
        service.onStartCommand(new Intent(action), 0, 2);
        idle();
    }

    @Test
    public void playPreparesThenPlaysInTheForegroundWithTheTitle() {
        AudioService service = playing(0, Playlist.RepeatMode.OFF);
        assertEquals(List.of("First"), broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        // The foreground notification shows the title followed by (playing).
        assertEquals("First (playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        assertEquals(AudioService.FocusState.Focused, service.focusState);

        // A pause is reported as a single Paused state.
        command(service, service.getPauseAction());
        assertEquals(List.of("Paused"), broadcasts("STATE_CHANGED", "STATE"));
        command(service, service.getPlayAction());
        assertTrue(service.isPlaying());
        command(service, service.getStopAction());
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void stateChangesGoPreparingThenPlaying() {
        playing(0, Playlist.RepeatMode.OFF);
        // The two states arrive in order, Preparing first.
        assertEquals(List.of("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
    }

    @Test
    public void nextAtTheLastTrackStopsUnlessRepeatingAll() {
        // With repeat OFF, next from track 0 moves to Second and next from the last track stops
        // playback; with ALL_TRACKS, next from index 1 wraps to index 0.
        AudioService off = playing(0, Playlist.RepeatMode.OFF);
        command(off, off.getNextAction());
        assertEquals("Second", off.getTrackName());
        assertTrue(off.isPlaying());
        command(off, off.getNextAction());
        assertTrue(off.isStopped());

        AudioService all = playing(1, Playlist.RepeatMode.ALL_TRACKS);
        command(all, all.getNextAction());
        assertEquals("First", all.getTrackName());
        assertTrue(all.isPlaying());
    }

    @Test
    public void aPlayerErrorIsBroadcast() {
        AudioService service = playing(0, Playlist.RepeatMode.OFF);
        // Fires the error listener of the service's current player directly, as a failing stream
        // would.
        shadowOf(service.playbackCommand.player).invokeErrorListener(1, 0);
        // The message names the URL of the track that failed.
        assertEquals(List.of("Unable to play " + URLS[0]), broadcasts("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlaysAUrlAndTogglesIt() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        // The URL action takes the track from the intent's data URI.
        service.onStartCommand(new Intent(PKG + "soundboard.action.URL", Uri.parse(URLS[1])), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(URLS[1], service.getCurrentItem().path);
        // PAUSE_IF_PLAYING and PLAY_IF_PAUSED each act only from the matching state, so together
        // they toggle playback.
        service.onStartCommand(new Intent(PKG + "soundboard.action.PAUSE_IF_PLAYING"), 0, 2);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent(PKG + "soundboard.action.PLAY_IF_PAUSED"), 0, 3);
        assertTrue(service.isPlaying());
        // The soundboard runs in the foreground under notification ID 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
    }
}
