/*
 * Fetches a stream server's statistics page over HTTP on a background thread and parses it into
 * ListenerStats. read builds the page URL from the stream's protocol, host and port and downloads
 * the body. It then hands the body to parse, and TrackInfoTask reports the result through its
 * callback.
 */
package com.aldevo.penuh.cinta123;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks a Shoutcast stream's server for its statistics page, 7.html on the stream's host and port.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(ListenerCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats read(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // getPort is -1 when the stream URL names no port, and the new URL then uses the
        // protocol's default port.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
        // Shoutcast servers give the statistics only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
        // Ten seconds each for connecting and for every read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Cancelling ends the read early, and whatever has arrived so far is still parsed.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                page.write(buffer, 0, count);
            }
            // ISO-8859-1 maps every byte to one character, so no input fails to decode.
            return parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body holds seven comma-separated values: current listeners, status, peak, maximum,
     * unique listeners, bitrate and the song title, which may hold commas itself.
     */
    static ListenerStats parse(String page) throws IOException {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        // The tags are found in a lowercased copy, so their case does not matter; when either tag
        // is missing, the whole page is parsed.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start >= 0 && end > start) {
            body = page.substring(start + "<body>".length(), end);
        }
        // The limit of 7 keeps commas in the title: "12,1,40,100,9,128,Song, Part 2" gives the
        // title "Song, Part 2".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a statistics page: " + body);
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a statistics page: " + body, e);
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
