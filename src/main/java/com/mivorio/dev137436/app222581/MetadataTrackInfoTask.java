/*
 * Reads a track's tags with MediaMetadataRetriever. A subclass's setDataSource points the
 * retriever at the first parameter, doInBackground gathers title, artist, album and year into a
 * TrackInfo, and onPostExecute hands the result, possibly null, to the callback.
 */
package com.mivorio.dev137436.app222581;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's tags with MediaMetadataRetriever; the subclasses say where the track is. A
 * track that cannot be read gives null.
 */
abstract class MetadataTrackInfoTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoCallback callback;

    MetadataTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    @Override
    protected final TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is used; an empty array throws ArrayIndexOutOfBoundsException,
            // which the catch below turns into null.
            setDataSource(retriever, sources[0]);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // Any RuntimeException, including one from setDataSource for an unreadable source,
            // makes the result null.
            return null;
        } finally {
            try {
                // Runs on both paths; a failure here is swallowed so it cannot replace the result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so no field read here is null.
        return value == null ? "" : value;
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
