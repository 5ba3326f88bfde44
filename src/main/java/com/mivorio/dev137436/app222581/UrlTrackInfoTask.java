package com.mivorio.dev137436.app222581;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The tags of a track on the network, executed with its URL. */
public class UrlTrackInfoTask extends MetadataTrackInfoTask<String> {

    public UrlTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
