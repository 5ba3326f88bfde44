package com.mivorio.dev137436.app222581;

import android.media.MediaPlayer;

/**
 * The command that plays the current track: its MediaPlayer, and what that track allows (a live
 * stream cannot seek).
 */
public class PlaybackCommand {

    public enum CommandType {SEEK_TO}

    final MediaPlayer player;
    private final boolean stream;

    PlaybackCommand(MediaPlayer player, boolean stream) {
        this.player = player;
        this.stream = stream;
    }

    public boolean supports(CommandType type) {
        return type == CommandType.SEEK_TO && !stream;
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }
}
