package com.mivorio.dev137436.app222581;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups: each reads what it can about a track off the main
 * thread and hands the result to its callback on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told the statistics of a stream, or StreamSource.none() where there are none. */
    public interface Callback {
        void onComplete(StreamSource source);
    }
}
