/*
 * Stand-in for a Shoutcast server, for trying the app's live-stream track info on this machine.
 * It streams an audio file in a loop to every listener that asks for any path but /7.html, and
 * answers /7.html with its statistics as Shoutcast v1 does: current listeners, status, peak,
 * maximum, unique listeners, bitrate and song title, comma-separated in the page body. The counts
 * come from the listeners connected to it; the song title is the one given at start.
 *
 * Start:  java stubs/ShoutcastStub.java PORT "SONG TITLE" AUDIO_FILE
 * e.g.    java stubs/ShoutcastStub.java 8000 "Evening Song" src/main/assets/Audio262925/playlist_744622_633959_262925/tone_a.wav
 * The stream is then http://127.0.0.1:8000/stream and its statistics http://127.0.0.1:8000/7.html.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class ShoutcastStub {

    /**
     * This value only appears in the statistics, and connections beyond 32 are still accepted,
     * whereas a real Shoutcast server turns listeners away once its maximum is reached.
     */
    static final int MAX_LISTENERS = 32;
    /**
     * Fixed at 64 whatever the audio file's real rate, where a real server reports the bitrate of
     * its source.
     */
    static final int BITRATE = 64;

    private final String songTitle;
    private final byte[] audio;
    private final String contentType;
    private final Set<InetAddress> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    ShoutcastStub(String songTitle, byte[] audio, String contentType) {
        this.songTitle = songTitle;
        this.audio = audio;
        this.contentType = contentType;
    }

    public static void main(String[] args) throws IOException {
        String file = args[2];
        ShoutcastStub stub = new ShoutcastStub(args[1], Files.readAllBytes(Paths.get(file)),
                file.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "audio/wav");
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("ShoutcastStub listening on port " + server.getLocalPort());
            System.out.flush();
            while (true) {
                Socket client = server.accept();
                new Thread(() -> stub.serve(client)).start();
            }
        }
    }

    void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            String requestLine = request.readLine();
            String header;
            do {
                header = request.readLine();
            } while (header != null && !header.isEmpty());
            if (requestLine == null) {
                return;
            }
            String path = requestLine.split(" ")[1];
            OutputStream out = socket.getOutputStream();
            if (path.startsWith("/7.html")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>" + statistics()
                        + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
            } else {
                stream(socket, out);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    synchronized String statistics() {
        // The status field is always 1 here, while a real server reports 1 only when a source is
        // connected.
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                + BITRATE + "," + songTitle;
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(socket.getInetAddress());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nicy-name: ShoutcastStub\r\nicy-br: " + BITRATE + "\r\nContent-Type: "
                    + contentType + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            while (true) {
                out.write(audio);
                out.flush();
            }
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
