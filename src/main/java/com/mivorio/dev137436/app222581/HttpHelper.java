package com.mivorio.dev137436.app222581;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP downloads: opening a connection, checking its content type and saving its body. */
public final class HttpHelper {

    /** Told the total size, then the bytes received so far; onProgress answers whether to stop. */
    public interface ProgressCallback {
        boolean onProgress(long progress);

        void addBytes(long bytes);
    }

    private HttpHelper() {
    }

    /** Connects to the URL; an HTTP error status throws an IOException that names it. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim();
        for (String bad : unacceptable) {
            if (bad.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Saves the body to the file; a stop asked for by the callback deletes what was written. */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        callback.addBytes(connection.getContentLengthLong());
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long received = 0;
            for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                received += n;
                stopped = callback.onProgress(received);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            file.delete();
        }
    }
}
