/*
 * Runs on the IntentService worker thread: it writes the map it was given into the named private
 * file in the layout AudioCacheMap.read expects, then broadcasts SAVED or ERROR with the file
 * name. The extra key prefix must match AudioCacheLoader's.
 */
package com.aldevo.penuh.cinta123;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map handed over in AUDIO_CACHE to the private file FILENAME, and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.aldevo.penuh.cinta123.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // The map arrives as a parcel copy, so later changes to the sender's map are not part of
        // this write.
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any existing file, so every save writes the whole map again.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            cache.write(out);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent("com.aldevo.penuh.cinta123.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(done);
    }
}
