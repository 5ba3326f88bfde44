package com.mivorio.dev137436.app222581;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** The tags of an asset track, executed with the asset's file descriptor. */
public class AssetTrackInfoTask extends MetadataTrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}
