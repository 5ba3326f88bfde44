/*
 * Plays a Playlist through one MediaPlayer at a time and reports every change by broadcast under
 * the PKG prefix. Commands arrive as start intents whose actions come from overridable getters.
 * playTrack sets up a player from an asset under the playlist's folder or from a URL and prepares
 * it asynchronously. onPrepared then marks it Playing, shows the foreground notification and
 * starts it, and completion or an error moves on or stops. setPlaybackState is where the state
 * changes; it mirrors the state into the playlist and, on Stopped, leaves the foreground and gives
 * up audio focus. The empty on... hooks let subclasses react.
 */
package com.mivorio.dev137436.app222581;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service: plays the playlist it is handed through MediaPlayer, live streams and
 * files (assets inside the playlist's folder, or URLs), stays in the foreground with a
 * notification while it plays, and broadcasts its state, now-playing text, position, track
 * changes and errors. Subclasses name their own actions and notification and hook into each
 * point of playback.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    public enum FocusState {NoFocus, Focused}

    /**
     * Prefix shared by the action, extra and broadcast names.
     */
    static final String PKG = "com.mivorio.dev137436.app222581.";
    private static final String CHANNEL_ID = "playback";
    /**
     * Skip and rewind move by 15000 ms, that is 15 seconds.
     */
    private static final int SKIP_MILLIS = 15000;

    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Holds the live player; it is null once release has run, and methods check that before
     * touching the player.
     */
    PlaybackCommand playbackCommand;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper;
    /** The player type of the screen that plays, sent back with each state change. */
    int type;
    private Playlist playlist;
    /** The playlist index of the track the player holds. */
    private int playerIndex = -1;
    private boolean autoplay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again every 1000 ms only while Playing, so the loop ends on its next run after
     * a pause or stop even if no callback is removed.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(PKG + "extra.SEEK_POSITION", getPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Subclasses override the action getters to receive their own intents; onStartCommand matches
     * incoming actions against them.
     */
    public String getPlayAction() {
        return PKG + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PKG + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PKG + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PKG + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PKG + "audio.action.REWIND";
    }

    public String getNextAction() {
        return PKG + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PKG + "audio.action.PREVIOUS";
    }

    /** The audio stream the service plays on. */
    int getMediaType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** The id of the service's foreground notification. */
    int getForegroundType() {
        return 1;
    }

    protected void onTrackSelected(String track) {
    }

    /**
     * Receives the playlist index as channelId.
     */
    protected void onTrackChanged(String track, long channelId) {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlaybackReset() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if (getNextAction().equals(action)) {
            // moveTo stops playback when there is no playlist or the playlist does not advance.
            moveTo(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
            }
            // After moving back, the current track is always played, since moveToPrevious returns
            // nothing to check.
            moveTo(playlist != null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released directly, without setPlaybackState, so no Stopped broadcast goes
        // out on destroy.
        release();
        handler.removeCallbacks(positionUpdater);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a playlist; with autoplay on, a stopped service starts playing it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A service that is playing or paused keeps its track; only a stopped one starts the new
        // current index.
        if (autoplay && playlist != null && playbackState == PlaybackState.Stopped && playlist.hasCurrentItem()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isStream();
    }

    /** The position in the track in milliseconds, or -1 when nothing is playing or paused. */
    public int getPosition() {
        // Also -1 while Preparing, which the condition leaves out.
        return (isPlaying() || isPaused()) && playbackCommand != null ? playbackCommand.player.getCurrentPosition() : -1;
    }

    /** The current track's title, else its path, else the no_track word. */
    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.path;
    }

    public String getTrackName() {
        return getTrackTitle();
    }

    /**
     * Plays the track TRACK_INDEX (by default the current one) of the playlist. Paused on that
     * track, it resumes; already playing it, it goes on.
     */
    void play(Intent playIntent) {
        // Without the extra, the previous player type is kept.
        type = playIntent.getIntExtra(PKG + "extra.PLAYER_TYPE", type);
        if (playlist == null) {
            sendError(getString(R.string.no_track));
            return;
        }
        int index = playIntent.getIntExtra(PKG + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        // Same track with a live player: Paused resumes and Preparing or Playing is left alone. A
        // Stopped service or another index gets a new player.
        if (index == playerIndex && playbackCommand != null && !isStopped()) {
            if (isPaused()) {
                // Resuming starts the prepared player again, as when it was first prepared.
                onPrepared(playbackCommand.player);
            }
            return;
        }
        playTrack(index);
    }

    /** Plays the URL the intent carries as its data, as a playlist of its own. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            sendError(getString(R.string.error_invalid_parameters));
            return;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(url, url);
        String title = url.substring(url.lastIndexOf('/') + 1);
        // Replaces any playlist the service held before.
        playlist = expander.expand(new String[]{url}, new String[]{title}, new String[]{""},
                new String[]{AudioItem.TrackType.AUDIO.name()}).build();
        playTrack(0);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Pauses playback; releaseFocus gives audio focus back, as a pause by the user does. */
    void pause(boolean releaseFocus) {
        // Has no effect unless the service is Playing with a player, so a pause while Preparing is
        // ignored.
        if (!isPlaying() || playbackCommand == null) {
            return;
        }
        playbackCommand.player.pause();
        handler.removeCallbacks(positionUpdater);
        setPlaybackState(PlaybackState.Paused);
        // With releaseFocus false, as on a transient loss, focus is kept.
        if (releaseFocus) {
            abandonFocus();
        }
        onPlayPaused();
    }

    void stop() {
        // A stopped service stays quiet here; reset below broadcasts Stopped even then.
        if (isStopped()) {
            return;
        }
        release();
        setPlaybackState(PlaybackState.Stopped);
        onPlayStopped();
    }

    /** Stops and forgets the position, so that play starts the track again. */
    public void reset() {
        release();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackReset();
    }

    void skip() {
        seekBy(SKIP_MILLIS);
    }

    void rewind() {
        seekBy(-SKIP_MILLIS);
    }

    private void seekBy(int millis) {
        if (playbackCommand != null && !isStopped() && playbackCommand.supports(PlaybackCommand.CommandType.SEEK_TO)) {
            // Example: at 10000 ms a rewind gives max(0, -5000) = 0, and a skip near the end is
            // held to getDuration().
            int position = Math.max(0, playbackCommand.player.getCurrentPosition() + millis);
            playbackCommand.seekTo(Math.min(position, playbackCommand.player.getDuration()));
        }
    }

    /** Plays the playlist's current track after a move, or stops where there is none to play. */
    private void moveTo(boolean moved) {
        // moved is false whenever playlist is null, so playlist is not dereferenced when it is
        // null.
        if (moved && playlist.hasCurrentItem()) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.no_track));
            return;
        }
        // The previous player is released before the new one is made, so only one MediaPlayer is
        // held at a time.
        release();
        playlist.setCurrentIndex(index);
        playerIndex = index;
        onTrackSelected(item.path);
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(getMediaType());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        playbackCommand = new PlaybackCommand(player, item.type.isStream());
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder songs and path a.mp3 open the asset songs/a.mp3; with no folder,
                // the path is used as is.
                String asset = folder != null && folder.length() > 0 ? folder + "/" + item.path : item.path;
                // The descriptor is closed once setDataSource returns, which MediaPlayer allows.
                try (AssetFileDescriptor afd = getAssets().openFd(asset)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.path);
            }
            // State and track broadcasts go out before prepareAsync, so listeners see Preparing
            // with the new title. Preparation then ends in onPrepared or onError.
            setPlaybackState(PlaybackState.Preparing);
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(PKG + "extra.NOW_PLAYING_TEXT", getTrackTitle());
            sendBroadcast(text);
            sendBroadcast(broadcast("TRACK_CHANGED"));
            onTrackChanged(item.path, index);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            setPlaybackState(PlaybackState.Stopped);
            sendError(getString(R.string.audio_error, item.path));
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        // This also runs when play resumes a paused track, so the notification is posted again
        // then.
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        afterPlaybackStarted();
    }

    /** Starts the player once the state says Playing, with focus asked for and position updates. */
    void afterPlaybackStarted() {
        // The player starts whether or not focus is granted.
        requestFocusIfAvailable();
        if (playbackCommand != null) {
            playbackCommand.player.start();
        }
        // Removing before posting keeps a single update loop when one is already queued.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        onPlayStarted();
    }

    void requestFocusIfAvailable() {
        // A granted request is recorded, so later calls do not ask again while focus is held.
        if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(getMediaType())) {
            focusState = FocusState.Focused;
        }
    }

    private void abandonFocus() {
        if (focusState == FocusState.Focused && focusHelper != null) {
            focusHelper.abandonFocus();
        }
        // Ends in NoFocus even when focus was not held.
        focusState = FocusState.NoFocus;
    }

    /** Focus lost for good pauses and gives it up; lost for a while, it pauses. */
    void onFocusChanged(int focusChange) {
        // Regaining focus only records it; nothing here resumes playback.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
        } else {
            focusState = FocusState.NoFocus;
            // Only AUDIOFOCUS_LOSS gives focus back; transient losses, ducking included, pause but
            // keep it.
            pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // advance decides whether another track follows; if it does not, playback stops.
        moveTo(playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // The item is read before release so that the error can name its path.
        AudioItem item = getCurrentItem();
        release();
        setPlaybackState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_error, item != null ? item.path : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on to the next track.
        return true;
    }

    /** Records the state, in the playlist too, and broadcasts it with the current track. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Stopped leaves the foreground, removes the notification, ends position updates and gives
        // up focus.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            handler.removeCallbacks(positionUpdater);
            abandonFocus();
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PKG + "extra.STATE", state.name());
        intent.putExtra(PKG + "extra.PLAYER_TYPE", type);
        // CURRENT_ITEM is null when there is no playlist or no current track.
        intent.putExtra(PKG + "extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    /** Keeps the service in the foreground with a notification that shows the text. */
    void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once, and only on Android 8.0 and later, where channels exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Calling startForeground again with the same id replaces the notification rather than
        // adding a second one.
        startForeground(getForegroundType(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    private void release() {
        if (playbackCommand != null) {
            playbackCommand.player.release();
            // Setting this to null marks that no player exists.
            playbackCommand = null;
        }
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PKG + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // Action names are PKG + broadcast. + name, for example the prefix followed by
        // broadcast.ERROR, sent with the default category.
        Intent intent = new Intent(PKG + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
