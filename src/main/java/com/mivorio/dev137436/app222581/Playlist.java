package com.mivorio.dev137436.app222581;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The station list: its tracks, the current track and the rules for moving between tracks
 * (repeat and shuffle). Built by a PlaylistExpander from the track arrays, or read back from the
 * app-private JSON file that a PlaylistFile writes.
 */
public class Playlist {

    public enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC}

    /** MANUAL is the user asking for the next track; TRACK_ENDED the end of the current one. */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    private static Boolean expandable;
    private static final Random random = new Random();

    /** The playlist file's path, such as "Radio20162/radio_playlist"; it names the playlist. */
    public String id;
    public String name;
    public String description;
    public String author;
    public String image;
    public String link;
    public String className;
    public String file;
    /** The assets folder that holds the playlist's asset tracks: the folder part of the file. */
    public String folder;
    public UpdateMode updateMode;
    public PlaylistMode playMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public int currentIndex = -1;
    public List<AudioItem> items;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The tracks shuffle has played since it last went round. */
    private final List<Integer> played = new ArrayList<>();

    Playlist(PlaylistExpander expander) {
        id = expander.playlistFile;
        name = expander.name;
        description = expander.description;
        author = expander.author;
        image = expander.image;
        link = expander.link;
        className = expander.className;
        file = expander.playlistFile;
        folder = folderOf(file);
        updateMode = expander.updateMode;
        if (expander.sortOrder != null) {
            playMode = expander.sortOrder;
        }
        if (expander.repeatMode != null) {
            repeatMode = expander.repeatMode;
        }
        timestamp = expander.timestamp;
        items = expander.expandedItems;
    }

    /** The playlist that a PlaylistFile has read. */
    public Playlist(PlaylistFile playlistFile, Context context) throws IOException {
        try {
            JSONObject json = playlistFile.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            description = json.optString("description", null);
            author = json.optString("author", null);
            image = json.optString("image", null);
            link = json.optString("link", null);
            className = json.optString("className", null);
            file = json.optString("file", null);
            folder = folderOf(file);
            updateMode = json.has("updateMode") ? UpdateMode.valueOf(json.getString("updateMode")) : null;
            playMode = PlaylistMode.valueOf(json.getString("playMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            timestamp = playlistFile.timestamp;
            currentIndex = json.getInt("currentIndex");
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.title = entry.getString("title");
                    builder.path = entry.getString("path");
                    builder.description = entry.getString("description");
                    builder.artist = entry.getString("artist");
                    builder.album = entry.getString("album");
                    builder.year = entry.getString("year");
                    builder.type = AudioItem.TrackType.valueOf(entry.getString("type"));
                    items.add(builder.build());
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Malformed playlist file", e);
        }
    }

    private static String folderOf(String file) {
        if (file == null) {
            return null;
        }
        int slash = file.lastIndexOf('/');
        return slash < 0 ? "" : file.substring(0, slash);
    }

    /**
     * Whether a screen goes through the playlist manager (load, expand and save) rather than
     * building its list inline: so when the station list names a track on the network, whose list
     * is worth keeping between starts. Decided once, until invalidate().
     */
    public static boolean isExpandable(Context context) {
        if (expandable == null) {
            boolean remote = false;
            for (String path : context.getResources().getStringArray(R.array.Radio20162_track_files)) {
                remote |= path.contains("://") && !path.startsWith("file:");
            }
            expandable = remote;
        }
        return expandable;
    }

    /** Forgets the isExpandable decision, so that the next call makes it again. */
    public static void invalidate() {
        expandable = null;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemPath(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.path;
    }

    public boolean isTrackAvailable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasPath();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean hasCurrentItem() {
        return isValidIndex(currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether the other is the same playlist, whatever its current track and modes. */
    public boolean matches(Playlist other) {
        return other != null && Values.equal(id, other.id);
    }

    /**
     * Moves to the next track by the repeat and shuffle modes and returns whether there is one.
     * ONE_TRACK repeats the current track when it ends; at the end of the list (or, in shuffle,
     * once every track has played) ALL_TRACKS starts again and OFF stops, keeping the current
     * track.
     */
    public boolean advance(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (playMode == PlaylistMode.SHUFFLE) {
            if (isValidIndex(currentIndex) && !played.contains(currentIndex)) {
                played.add(currentIndex);
            }
            if (played.size() >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                played.clear();
                played.add(currentIndex);
            }
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                if (!played.contains(i)) {
                    left.add(i);
                }
            }
            currentIndex = left.isEmpty() ? currentIndex : left.get(random.nextInt(left.size()));
            return true;
        }
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track and returns whether it moved: at the first track ALL_TRACKS
     * goes round to the last, otherwise it stays.
     */
    public boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex = Math.min(currentIndex, size()) - 1;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size() - 1;
            return true;
        }
        return false;
    }

    /** Builds a playlist, from a context's screen or from another playlist's id and name. */
    public static class PlaylistExpander {
        public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String playlistFile;
        public String name;
        public String description;
        public String author;
        public String image;
        public String link;
        public String className;
        public UpdateMode updateMode;
        public PlaylistMode sortOrder;
        public RepeatMode repeatMode;
        public long timestamp;
        public List<AudioItem> expandedItems;

        public PlaylistExpander(Context context) {
            name = context.getString(R.string.app_name);
        }

        public PlaylistExpander(String id, String name) {
            this.playlistFile = id;
            this.name = name;
        }

        /**
         * Makes a track of each entry of the four arrays, which must all be there and of one
         * length; otherwise the playlist has no track list. A type that names no TrackType throws
         * IllegalArgumentException.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            expandedItems = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                List<AudioItem> items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.path = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(builder.build());
                }
                expandedItems = items;
            }
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /** A playlist as JSON in an app-private file, with the time the playlist was built. */
    public static class PlaylistFile {
        public enum FileState {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            timestamp = playlist.timestamp;
            try {
                json = new JSONObject();
                json.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("author", playlist.author).put("image", playlist.image).put("link", playlist.link)
                        .put("className", playlist.className).put("file", playlist.file)
                        .put("updateMode", playlist.updateMode == null ? null : playlist.updateMode.name())
                        .put("playMode", playlist.playMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", playlist.timestamp).put("currentIndex", playlist.currentIndex);
                if (playlist.items != null) {
                    JSONArray array = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        array.put(new JSONObject().put("title", item.title).put("path", item.path)
                                .put("description", item.description).put("artist", item.artist)
                                .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                    }
                    json.put("items", array);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the named app-private file; FileNotFoundException where there is none. */
        public void load(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
                state = FileState.ERROR;
                throw e;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException("Malformed playlist file", e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
