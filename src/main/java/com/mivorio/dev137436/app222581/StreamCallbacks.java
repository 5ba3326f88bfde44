package com.mivorio.dev137436.app222581;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the statistics of a stream, executed with the stream's URL, from the Shoutcast-style
 * status page 7.html beside it: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title, comma-separated in the page's body.
 */
public class StreamCallbacks extends TrackInfoTask<String, StreamSource> {

    /** Told the statistics, or of a status page it could not use (STATUS_UNREACHABLE, STATUS_MALFORMED). */
    public interface StreamListener {
        void onStreamSourceReady(StreamSource source);

        void onStreamStatus(String html, int status);
    }

    /** The status page could not be fetched. */
    static final int STATUS_UNREACHABLE = -1;
    /** The status page holds no statistics. */
    static final int STATUS_MALFORMED = -3;

    private final TrackInfoTask.Callback callback;
    private final StreamListener listener;
    private String url;
    private int status;

    public StreamCallbacks(TrackInfoTask.Callback callback) {
        this.callback = callback;
        this.listener = null;
    }

    public StreamCallbacks(StreamListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected StreamSource doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = HttpHelper.openConnection(new URL(new URL(url), "7.html").toString(),
                    "text/html", "Mozilla/5.0", 15000, 15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = STATUS_UNREACHABLE;
            return StreamSource.none();
        }
        StreamSource source = parse(page.replaceAll("<[^>]*>", "").trim());
        if (source == null) {
            status = STATUS_MALFORMED;
            return StreamSource.none();
        }
        return source;
    }

    private static StreamSource parse(String body) {
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new StreamSource(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamSource source) {
        if (listener != null) {
            if (status < 0) {
                listener.onStreamStatus(url, status);
            }
            listener.onStreamSourceReady(source);
        } else {
            callback.onComplete(source);
        }
    }
}
