/*
 * Runs as an IntentService, so download requests queue and are handled one after another on a
 * single worker thread, while cancel requests are caught earlier in onStartCommand on the main
 * thread. The cancelled set is the only state shared by the two threads: onStartCommand adds a
 * URI, the copy loop polls it between reads, and onHandleIntent removes it when that request ends.
 * Every result broadcast carries the request's FROM_URI, TO_PATH and AUTOPLAY extras, so receivers
 * can match it to their item.
 */
package com.aldevo.penuh.cinta123;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time. The file is written to its temp
 * path and moved into place when complete; an answer whose type is unacceptable is refused. It
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR with an ERROR_MESSAGE. CANCEL stops
 * the download of its FROM_URI at once, or before it starts.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.aldevo.penuh.cinta123.extra.";
    private static final String ACTION_CANCEL = "com.aldevo.penuh.cinta123.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.aldevo.penuh.cinta123.FileDownloader.broadcast.";

    /**
     * Synchronized because it is written on the main thread and read on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, not in onHandleIntent, lets it reach a download already in
        // progress; the queued CANCEL intent would only be handled after that download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still pass through the queue; their work was already done in
        // onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Bytes go to a separate temp file, so a partial or refused download never replaces the
        // file at toPath.
        File temp = new File(AudioCacheMap.tempPathOf(toPath));
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", fromUri);
        result.putExtra(EXTRA + "TO_PATH", toPath);
        result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        try {
            // The DOWNLOADING broadcast is sent as a copy, so result keeps no action until the
            // outcome is known.
            sendBroadcast(new Intent(result).setAction(BROADCAST + "DOWNLOADING"));
            boolean complete = download(fromUri, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"), temp);
            if (complete) {
                File target = new File(toPath);
                // Reads as (target exists and cannot be deleted) or the rename fails; either way
                // the move failed and the request ends as ERROR.
                if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                    throw new IOException("Cannot move the download to " + toPath);
                }
                result.setAction(BROADCAST + "DOWNLOADED");
            } else {
                result.setAction(BROADCAST + "CANCELLED");
            }
        } catch (IOException e) {
            result.setAction(BROADCAST + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        } finally {
            // After a successful rename the temp file no longer exists, so this only clears
            // partial or refused downloads.
            temp.delete();
            // Forgets the cancel so a later request for the same URI is not stopped by it.
            cancelled.remove(fromUri);
        }
        sendBroadcast(result);
    }

    /** False when cancelled before the end. */
    private boolean download(String fromUri, String accept, ArrayList<String> unacceptable, File temp)
            throws IOException {
        // A malformed URI throws MalformedURLException, an IOException, so it also ends as ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // 15 s to connect and 15 s between reads; a timeout throws and ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the list must hold lowercase types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Refused " + type + " from " + fromUri);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel set is checked before each read, so a cancel takes effect after at
                // most one more 8192-byte buffer or one blocked read.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Checked again because the loop may have stopped either for the cancel or at end of
            // stream.
            return !cancelled.contains(fromUri);
        } finally {
            connection.disconnect();
        }
    }
}
