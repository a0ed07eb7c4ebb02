/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the clip, folder
 * and sound kind from the extras. store copies and registers the clip and returns its MediaStore
 * uri, and only then is that uri made the default of that kind. store picks the shared folder,
 * fills the MediaStore columns and takes one of two paths by Android version; open chooses where
 * the clip is read from, and copy moves the bytes.
 */
package com.aldevo.penuh.cinta123;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a clip the default ringtone, notification or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, registers it in MediaStore as that kind of sound and
 * sets it through RingtoneManager. It broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extras and of the broadcast actions.
     */
    private static final String PREFIX = "com.aldevo.penuh.cinta123.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
        }
        sendBroadcast(result);
    }

    /**
     * Puts the clip into the shared folder of its kind and registers it there; from Android 10 on
     * MediaStore places the file and the clip is written through it. The clip is opened first, so
     * one that cannot be opened leaves no entry behind.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Any other type goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last path segment: "clips/bell.mp3" gives "bell.mp3"; a uri
        // with no slash is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Exactly one of the three kind flags is true, matching the folder chosen above; IS_MUSIC
        // is always false.
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            InputStream clip = open(item, folder);
            Uri sound = resolver.insert(table, values);
            if (sound == null) {
                // A failed insert closes the opened clip before throwing.
                clip.close();
                throw new IOException("MediaStore did not take " + name);
            }
            // copy closes both streams, including the MediaStore output stream.
            copy(clip, resolver.openOutputStream(sound));
            return sound;
        }
        // Before Android 10 the file is written to the public folder directly, and its path goes
        // into the DATA column.
        File shared = Environment.getExternalStoragePublicDirectory(directory);
        if (!shared.isDirectory() && !shared.mkdirs()) {
            throw new IOException("Cannot make " + shared);
        }
        File target = new File(shared, name);
        // A file of the same name in that folder is overwritten.
        copy(open(item, folder), new FileOutputStream(target));
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        Uri existing = null;
        // Looks for a row that already holds this path, so a repeated request updates that row
        // instead of adding a second one.
        try (Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                existing = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        }
        if (existing != null) {
            resolver.update(existing, values, null, null);
            return existing;
        }
        Uri sound = resolver.insert(table, values);
        if (sound == null) {
            throw new IOException("MediaStore did not take " + target);
        }
        return sound;
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // Both streams are closed even when a read or a write fails.
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset clips are read relative to the folder when one is given: folder "sounds" and
            // uri "bell.mp3" open "sounds/bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.type == AudioItem.TrackType.FILE) {
            return new FileInputStream(item.uri);
        }
        // Anything that is neither an asset nor a FILE track is opened as a URL.
        return new URL(item.uri).openStream();
    }
}
