/*
 * Keeps one cache record per source URI (file path, completion flag, status and progress) in
 * insertion order, with every read and write of the records done under the map's own lock, and
 * tells a single listener about each status change. Setters create a record on first use through
 * obtain, while getters fall back to CacheItem.empty() without adding one. writeTo and readFrom
 * share one binary layout, which serves both for the saved file and, wrapped in a byte array, for
 * the Parcelable form. The listener is part of neither.
 */
package com.mivorio.dev137436.app222581;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache as a map from source URI to CacheItem, with its files in the app's storage. It
 * travels in the saver's and loader's intents and is written to a file by AudioCacheSaver.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps records in the order they were first created, so writeTo emits them in
     * that order and readFrom rebuilds the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Not serialized: a map rebuilt by readFrom or from a parcel starts with no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Finds or creates the record. Callers hold the lock, except readFrom, which uses it on a map
     * no other thread can see yet.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A miss does not insert a record, so contains stays false for URIs that were only read.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // Resolved from the application context on each call; the directory is not created here.
        return new File(MivorioApplication.appContext.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        // Unlike the other setters, this one drops progress for a URI that has no record yet.
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheStatus cacheStatus) {
        // The lock covers only the progress update; setStatus then takes the lock again for the
        // status.
        synchronized (this) {
            obtain(fromUri).progress = progress;
        }
        setStatus(fromUri, cacheStatus);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus cacheStatus) {
        synchronized (this) {
            obtain(fromUri).status = cacheStatus;
        }
        // The listener is called after the lock is released, so it does not run while the map is
        // held.
        if (listener != null) {
            listener.onStatusChanged(fromUri, cacheStatus);
        }
    }

    @Override
    public synchronized void setFilePath(String fromUri, String filePath) {
        obtain(fromUri).filePath = filePath;
    }

    @Override
    public synchronized void setCompleted(String fromUri, boolean isCompleted) {
        obtain(fromUri).completed = isCompleted;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isComplete(String fromUri) {
        return getItem(fromUri).completed;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    /** A file name for the URI: its last path segment, made safe, behind the URI's hash. */
    @Override
    public String getLocalName(String fromUri) {
        String name = fromUri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    /** Where a download of the URI is written; it stays the item's file once complete. */
    @Override
    public String getTempPath(String fromUri) {
        // Built from the same local name under the cache directory, so a given URI always maps to
        // one path.
        return new File(getCachePath(), getLocalName(fromUri)).getAbsolutePath();
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each record the UTF key, the UTF filePath, a boolean
        // completed, the UTF status name and an int progress. readFrom reads the fields in exactly
        // this order. writeUTF cannot take null and rejects strings over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.completed);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count gives an empty map. A stream that ends early throws
        // EOFException, and a status name that is not a CacheStatus constant throws
        // IllegalArgumentException from valueOf, which AudioCacheLoader catches. A key seen twice
        // reuses its record, and the later values win.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.obtain(in.readUTF());
            item.filePath = in.readUTF();
            item.completed = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** In a parcel the map is the same bytes as in its file. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Writing to memory is not expected to throw IOException, so any that occurs is
            // rethrown unchecked.
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the byte array that writeToParcel wrote. The same layout errors as in
                // readFrom apply, and a bad status name surfaces as an unwrapped
                // IllegalArgumentException.
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
