/*
 * Declares the cache's operations, keyed by source URI: setters for path, completion, status and
 * progress, matching getters, and a listener that is told of status changes.
 */
package com.mivorio.dev137436.app222581;

/**
 * The offline cache: for each source URI, the local file it is downloaded to and its status.
 */
public interface CacheStore {

    /**
     * Registered through setListener; each call names a file and its new status.
     */
    interface CacheListener {
        void onStatusChanged(String file, CacheItem.CacheStatus cacheStatus);
    }

    CacheItem getItem(String fromUri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    /**
     * Sets progress and status for one URI in a single call.
     */
    void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheStatus cacheStatus);

    void setStatus(String fromUri, CacheItem.CacheStatus cacheStatus);

    void setFilePath(String fromUri, String filePath);

    void setCompleted(String fromUri, boolean isCompleted);

    boolean contains(String fromUri);

    boolean isComplete(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getLocalName(String fromUri);

    String getTempPath(String fromUri);
}
