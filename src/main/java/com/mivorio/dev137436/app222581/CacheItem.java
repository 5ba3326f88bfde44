package com.mivorio.dev137436.app222581;

/**
 * One cached track: where its file is, whether the file is complete, its status and progress.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public boolean completed;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
