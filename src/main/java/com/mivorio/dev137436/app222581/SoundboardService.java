/*
 * Soundboard flavour of AudioService. It gives the shared base its own intent action strings,
 * media type and notification id, and sends each start command to a base playback method chosen by
 * its action. The track and playback callbacks do nothing here. Once the player is prepared, the
 * service marks its state Playing, posts a notification with the track title and then calls
 * afterPlaybackStarted. A play request that arrives while already playing first seeks to zero when
 * the current command supports seeking.
 */
package com.mivorio.dev137436.app222581;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    public static final String ACTION_PLAY = "com.mivorio.dev137436.app222581.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev137436.app222581.soundboard.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev137436.app222581.soundboard.action.STOP";
    public static final String ACTION_REWIND = "com.mivorio.dev137436.app222581.soundboard.action.REWIND";
    public static final String ACTION_SKIP = "com.mivorio.dev137436.app222581.soundboard.action.SKIP";

    /**
     * Id for this service's foreground notification, returned through getForegroundType.
     */
    private static final int SOUNDBOARD_NOTIFICATION_ID = 2;

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    final int getMediaType() {
        return 1;
    }

    @Override
    final int getForegroundType() {
        return SOUNDBOARD_NOTIFICATION_ID;
    }

    @Override
    protected final void onTrackSelected(String track) {
    }

    @Override
    protected final void onTrackChanged(String track, long channelId) {
    }

    @Override
    protected final void onPlayStarted() {
    }

    @Override
    protected final void onPlayPaused() {
    }

    @Override
    protected final void onPlayStopped() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // start playback
        setPlaybackState(AudioService.PlaybackState.Playing);

        // Show an ongoing notification
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // Runs only after the state is Playing and the notification is up.
        afterPlaybackStarted();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. An action that matches no branch also does nothing, and the
        // service still reports not sticky.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app222581.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app222581.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app222581.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // Not sticky: the system does not recreate the service by itself after killing it
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent playIntent) {
        // The rewind happens only when already playing, a command exists and it can seek; in every
        // other case super.play gets the request unchanged.
        if (playbackState == AudioService.PlaybackState.Playing && playbackCommand != null &&
                playbackCommand.supports(PlaybackCommand.CommandType.SEEK_TO)) {
            playbackCommand.seekTo(0);
        }
        super.play(playIntent);
    }

    @Override
    final void requestFocusIfAvailable() {
        // Focus is requested only when not already focused and a helper exists. If the request is
        // refused, focusState stays as it was, so a later call tries again.
        if (focusState != AudioService.FocusState.Focused && focusHelper != null) {
            if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = AudioService.FocusState.Focused;
            }
        }
    }
}
