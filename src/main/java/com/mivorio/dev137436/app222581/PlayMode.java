package com.mivorio.dev137436.app222581;

/** How a track is played by default: streamed from its URL, or downloaded first. */
public enum PlayMode {
    STREAM, DOWNLOAD
}
