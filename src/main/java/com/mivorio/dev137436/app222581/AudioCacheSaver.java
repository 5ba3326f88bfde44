/*
 * Background service that writes a parcelled cache map with AudioCacheMap.writeTo into a private
 * app file, replacing any earlier content. It then broadcasts the outcome along with the file
 * name, so receivers can tell one save from another.
 */
package com.mivorio.dev137436.app222581;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is handed (AUDIO_CACHE) to the app-private file FILENAME and answers
 * SAVED, or ERROR; CANCELLED when the service is stopped first.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app222581.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing map or an empty name skips the write and leaves the ERROR answer.
        if (cache != null && filename != null && filename.length() > 0) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                cache.writeTo(out);
                // CANCELLED does not undo anything: the data still reaches the file when the
                // stream closes.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev137436.app222581.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app222581.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
