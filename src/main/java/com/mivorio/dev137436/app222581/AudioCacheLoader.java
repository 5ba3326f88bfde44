package com.mivorio.dev137436.app222581;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app-private file FILENAME and answers LOADED with it
 * (AUDIO_CACHE), or ERROR; CANCELLED when the service is stopped first. A file not written yet
 * loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app222581.extra.FILENAME");
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                cache = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        String result = cache == null ? "ERROR" : cancelled ? "CANCELLED" : "LOADED";
        Intent broadcast = new Intent("com.mivorio.dev137436.app222581.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app222581.extra.FILENAME", filename);
        if (cache != null) {
            broadcast.putExtra("com.mivorio.dev137436.app222581.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
