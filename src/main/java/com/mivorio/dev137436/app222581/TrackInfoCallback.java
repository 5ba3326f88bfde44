package com.mivorio.dev137436.app222581;

/** Told the tags of a track, or null where none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
