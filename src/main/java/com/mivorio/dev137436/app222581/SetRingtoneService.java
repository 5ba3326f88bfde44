/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, folder and
 * sound type from extras keyed under PREFIX, and store copies the audio into a media store row
 * using open and copy. That row becomes the default for the type. Every request ends in exactly
 * one broadcast, RINGTONE_SET with the row as its data or ERROR with a message, and both carry the
 * type back.
 */
package com.mivorio.dev137436.app222581;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager counts them): copies its audio into the media store's folder for that kind of
 * sound, registers it there with the matching flag, sets it as the default and broadcasts
 * RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Starts every extra and action name the service reads and broadcasts, so the requester and
     * the receiver must build the same strings.
     */
    static final String PREFIX = "com.mivorio.dev137436.app222581.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Streams and tracks without a path cannot be copied, so they fail here through the
            // same ERROR broadcast as any other failure.
            if (item == null || !item.hasPath() || item.type.isStream()) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.setData(uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are relative to the playlist's folder: folder "Radio20162" and path
            // "a.mp3" open the asset "Radio20162/a.mp3"; a null or empty folder opens the path as
            // it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.path : item.path);
        }
        if (item.path.startsWith("file://")) {
            return new FileInputStream(Uri.parse(item.path).getPath());
        }
        return new URL(item.path).openStream();
    }

    /** Copies the track into the media store and returns its row. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm sounds get their own public folders; any other type goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the path's last segment, so "music/bell.mp3" gives "bell.mp3"; a path
        // with no slash is used whole.
        String name = item.path.substring(item.path.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the type is true, and IS_MUSIC is false, so the row is marked as
        // that kind of sound and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the store places the file by RELATIVE_PATH; the row is inserted
                // first and its content is then written through the resolver.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                return uri;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Before Q the file is written straight into the public folder, created if needed, and
            // the row is inserted afterwards, pointing at the file through DATA.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
