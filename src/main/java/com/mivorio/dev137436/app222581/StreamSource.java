package com.mivorio.dev137436.app222581;

/** A stream server's statistics, as its status page gives them. */
public class StreamSource {
    private static final StreamSource NONE = new StreamSource(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String name;

    StreamSource(int online, int currentListeners, int totalListeners, int peakListeners,
                 int maxListeners, int bitrate, String name) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /** No statistics. */
    public static StreamSource none() {
        return NONE;
    }

    /** What the stream plays now: the song title on the status page. */
    public String getName() {
        return name;
    }
}
