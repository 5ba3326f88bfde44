/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread,
 * and reports each stage through broadcasts: DOWNLOADING before the transfer, PROGRESS while it
 * runs, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the extras and hands them to
 * downloadFile, which holds a Wi-Fi lock and drives HttpHelper with a ProgressListener. A CANCEL
 * action arrives through onStartCommand on the main thread and, like onDestroy, sets the shared
 * cancelled flags that the worker thread reads. fromUri is shared too, so a cancel request can be
 * matched against the URL in progress.
 */
package com.mivorio.dev137436.app222581;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by onStartCommand or onDestroy and read on the worker thread; nothing resets it, so once
     * true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * URL of the intent now being handled, which a cancel request's FROM_URI is compared against.
     */
    private volatile String fromUri;
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.ACCEPT_HEADER");
        Collection<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app222581.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is replaced unless the caller passes
        // false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app222581.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableContentTypes, overwrite);
        // Checked before the result, so a cancelled transfer reports CANCELLED instead of
        // DOWNLOADED even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri);
            return;
        }
        // A null result means downloadFile has already sent an ERROR broadcast.
        if (outputFile != null) {
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app222581.extra.AUTOPLAY", false);
            broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), autoplay);
        }
    }

    /**
     * Returns the output file, or null after broadcasting an I/O error; the
     * IllegalArgumentException for an undeterminable name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;

        File outputFile = new File(toPath);
        if (outputFile.isDirectory()) {
            String outputFileName = URLUtil.guessFileName(fromUri, null, null);
            if (outputFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(outputFile, outputFileName);
        }
        // With overwrite false and the file already present, nothing is fetched and the existing
        // file is returned, which still leads to a DOWNLOADED broadcast.
        if (overwrite || !outputFile.exists()) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock no matter
                // how often acquire ran.
                wifiLock.setReferenceCounted(false);
                // If acquiring is unsupported, the exception is only logged and the download goes
                // ahead without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }

            try {
                broadcastDownloading(fromUri, outputFile.getAbsolutePath());
                // Kept in a field so onStartCommand and onDestroy can flag it from another thread
                // while downloadToFile uses the local copy.
                progressListener = new ProgressListener(fromUri);
                ProgressListener listener = progressListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A rejected content type is raised as FileNotFoundException, which is an
                    // IOException, so it takes the same ERROR path with the message Unacceptable
                    // content-type.
                    if (unacceptableContentTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableContentTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpHelper.downloadToFile(connection, outputFile, listener);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage());
                return null;
            } finally {
                // Runs on success, on error and on cancel, so the lock never outlives the
                // transfer.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }

            return outputFile;
        } else {
            // The file already exists.
            return outputFile;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app222581.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.FROM_URI");
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri))) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri);
                    stopSelf();
                }
            }
        }
        // The intent is still passed on to the base class, which queues it for onHandleIntent like
        // any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every broadcast carries FROM_URI and CATEGORY_DEFAULT, so receivers can filter by action and
     * tell requests apart by URL.
     */
    private void broadcastDownloading(String fromUri, String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app222581.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app222581.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app222581.extra.TO_PATH", fileName);
        sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String fileName, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app222581.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app222581.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app222581.extra.TO_PATH", fileName);
        i.putExtra("com.mivorio.dev137436.app222581.extra.AUTOPLAY", autoplay);
        sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app222581.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app222581.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app222581.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app222581.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.mivorio.dev137436.app222581.extra.FROM_URI", fromUri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    /**
     * Turns HttpHelper's callbacks into PROGRESS broadcasts. totalBytes is the running sum of
     * every addBytes call, e.g. addBytes(1000) then addBytes(500) gives 1500, so onProgress(200)
     * then broadcasts 200 of 1500.
     */
    private final class ProgressListener implements HttpHelper.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String _fromUri) {
            fromUri = _fromUri;
        }

        /**
         * Returns the cancel flag to HttpHelper, and stops broadcasting progress once that flag is
         * set.
         */
        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                broadcastProgress(fromUri, progress, totalBytes);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            totalBytes += bytes;
        }
    }

    private void broadcastProgress(String fromUri, long completed, long total) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app222581.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app222581.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app222581.extra.PROGRESS_BYTES", completed);
        i.putExtra("com.mivorio.dev137436.app222581.extra.TOTAL_BYTES", total);
        sendBroadcast(i);
    }
}
