/*
 * Immutable track record built through Builder, whose fields default to empty strings and AUDIO,
 * so EMPTY and any field left unset hold an empty string rather than null. The path helpers
 * classify a track: a path without :// is an asset, an http or https prefix means it is
 * downloadable, and isSameTrack compares normalized paths. equals and hashCode cover the same
 * seven fields, and the Parcelable form writes them in one fixed order.
 */
package com.mivorio.dev137436.app222581;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, or an audio file that is an asset (a path with no
 * scheme, inside the playlist's folder) or a URL. Parcelable, as it travels in intents and saved
 * state.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        STREAM, AUDIO;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String title;
    public final String path;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public static class Builder {
        public String title = "";
        public String path = "";
        public String description = "";
        public String artist = "";
        public String album = "";
        public String year = "";
        public TrackType type = TrackType.AUDIO;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * The builder's values are taken over as they are, so a null set on the builder stays null
     * here.
     */
    AudioItem(Builder builder) {
        title = builder.title;
        path = builder.path;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        type = builder.type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** The path compared between tracks: trimmed, without a trailing slash; "" for none. */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        String normalized = path.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Two items are the same track when both exist and their paths match, case aside. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Only the path of a is checked for content. Example: Song.mp3/ and song.MP3 count as the
        // same track.
        return a != null && b != null && a.hasPath() && normalizePath(a.path).equalsIgnoreCase(normalizePath(b.path));
    }

    public boolean hasPath() {
        return path != null && path.length() > 0;
    }

    public boolean isAsset() {
        return hasPath() && !path.contains("://");
    }

    /** A file that can be fetched over the network. */
    public boolean isDownloadable() {
        return hasPath() && (path.startsWith("http://") || path.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Values.equal(title, other.title) && Values.equal(path, other.path)
                && Values.equal(description, other.description) && Values.equal(artist, other.artist)
                && Values.equal(album, other.album) && Values.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike; Arrays.hashCode accepts null
        // fields.
        return java.util.Arrays.hashCode(new Object[]{title, path, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the fields in this same order, so a change to one side must be
        // made to the other.
        dest.writeString(title);
        dest.writeString(path);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.title = in.readString();
            builder.path = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // The type travels by name; a name that is not a constant throws
            // IllegalArgumentException.
            builder.type = TrackType.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
