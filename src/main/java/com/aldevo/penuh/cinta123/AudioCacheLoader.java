/*
 * Runs on the IntentService worker thread: it reads the named private file into an AudioCacheMap
 * and reports back with a LOADED or ERROR broadcast. The broadcast carries the file name so the
 * receiver can tell requests apart. The extra key prefix must match AudioCacheSaver's, which
 * writes the same file format.
 */
package com.aldevo.penuh.cinta123;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the private file FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE; a file not written yet gives an empty map. An unreadable file gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.aldevo.penuh.cinta123.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache;
        // try-with-resources closes the stream on every path, including when read throws.
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            cache = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            cache = null;
        }
        Intent done = new Intent("com.aldevo.penuh.cinta123.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", filename);
        // On ERROR the AUDIO_CACHE extra is null.
        done.putExtra(EXTRA + "AUDIO_CACHE", cache);
        sendBroadcast(done);
    }
}
