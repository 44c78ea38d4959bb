/*
 * Stand-in for the servers of the screens' remote tracks, live stream and podcast feed, which
 * can't be had here. It serves them from this machine (see the class comment).
 */
package com.belvebex.onlinemusicnike.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the remote tracks', streams' and feeds' servers the app talks to,
 * for tests and for trying the app without the network. On 127.0.0.1 it serves:
 * <ul>
 * <li>/files/&lt;name&gt; - the files of a temp folder: WAV tones written at start (8 kHz mono 16-bit);</li>
 * <li>/podcast.xml - an RSS 2.0 feed of two episodes whose enclosures point at its own /files/;</li>
 * <li>/live - a live stream: one WAV header whose sizes say the data goes on, then tone_a.wav's
 * samples over and over (chunked) until the client goes;</li>
 * <li>/7.html - that stream's SHOUTcast v1 status page, from its own listener counts.</li>
 * </ul>
 * Run: {@code java -cp <test classpath> com.belvebex.onlinemusicnike.standin.StandInServer [port]}
 * (default port 8765); tests use {@link #start(int)} (0 = any free port), {@link #getPort()} and {@link #stop()}.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    /** The live stream's title (with commas, as real ones often have). */
    public static final String STREAM_TITLE = "Stand-in Radio, tone A, 440 Hz";
    /** Listeners allowed on /live at once; more get 503. */
    public static final int MAX_LISTENERS = 8;
    /** The files written at start and their tones in Hz. */
    public static final String[] FILES = {"tone_a.wav", "tone_b.wav", "tone_c.wav"};
    private static final int[] TONES_HZ = {440, 554, 659};
    private static final int SAMPLE_RATE = 8000, SECONDS = 2, WAV_HEADER = 44;
    /** While a test sets it, /files/ answers trickle out a byte every 50 ms; the rest goes once it is cleared. */
    public static volatile boolean holdFiles;

    private HttpServer server;
    private ExecutorService executor;
    private File folder;
    private byte[] live;
    private int liveBytesPerSecond;
    private int currentListeners, peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer s = new StandInServer();
        s.start(port);
        System.out.println("Stand-in server on http://localhost:" + s.getPort()
                + "/ (files/" + String.join(", files/", FILES) + ", podcast.xml, live, 7.html), serving " + s.folder);
    }

    /** Writes the tones into a temp folder and starts serving on 127.0.0.1:port. */
    public synchronized void start(int port) throws IOException {
        folder = Files.createTempDirectory("standin-server").toFile();
        for (int i = 0; i < FILES.length; i++) {
            Files.write(new File(folder, FILES[i]).toPath(), tone(TONES_HZ[i]));
        }
        live = Files.readAllBytes(new File(folder, FILES[0]).toPath());
        liveBytesPerSecond = ByteBuffer.wrap(live).order(ByteOrder.LITTLE_ENDIAN).getInt(28); // WAV byte rate
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/podcast.xml", this::serveFeed);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        executor = Executors.newCachedThreadPool(); // /live holds a thread per listener
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
        for (File f : folder.listFiles()) {
            f.delete();
        }
        folder.delete();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A 2 s sine tone as a WAV file: 8 kHz, mono, 16-bit PCM. */
    static byte[] tone(int hz) {
        int samples = SAMPLE_RATE * SECONDS;
        ByteBuffer b = ByteBuffer.allocate(WAV_HEADER + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + 2 * samples).put(ascii("WAVE"))
                .put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put(ascii("data")).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        File file = new File(folder, new File(ex.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (!holdFiles) {
            send(ex, 200, "audio/wav", body);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            int off = 0;
            for (; holdFiles && off < body.length - 1; off++) {
                out.write(body[off]);
                out.flush();
                Thread.sleep(50);
            }
            out.write(body, off, body.length - off);
        } catch (InterruptedException stopped) {
            // the server stops
        }
    }

    private void serveFeed(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/files/";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
                + "<title>Stand-in Podcast</title>\n<link>" + base + "</link>\n<description>Two tone episodes</description>\n");
        for (int i = 1; i <= 2; i++) {
            xml.append("<item>\n<title>Episode ").append(i).append("</title>\n<description>A ").append(TONES_HZ[i])
                    .append(" Hz tone</description>\n<enclosure url=\"").append(base).append(FILES[i])
                    .append("\" length=\"").append(new File(folder, FILES[i]).length())
                    .append("\" type=\"audio/wav\"/>\n<guid>").append(base).append(FILES[i]).append("</guid>\n</item>\n");
        }
        send(ex, 200, "application/rss+xml; charset=UTF-8", xml.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveLive(HttpExchange ex) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", STREAM_TITLE);
            ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
            ex.sendResponseHeaders(200, 0); // chunked, no end
            OutputStream out = ex.getResponseBody();
            ByteBuffer header = ByteBuffer.wrap(Arrays.copyOf(live, WAV_HEADER)).order(ByteOrder.LITTLE_ENDIAN);
            out.write(header.putInt(4, -1).putInt(WAV_HEADER - 4, -1).array()); // the RIFF and data sizes: no end
            long start = System.currentTimeMillis(), sent = 0;
            while (true) {
                for (int off = WAV_HEADER; off < live.length; off += 1600) {
                    int n = Math.min(1600, live.length - off);
                    out.write(live, off, n);
                    out.flush();
                    sent += n;
                    // Keeps about two seconds ahead of real time.
                    long ahead = sent * 1000 / liveBytesPerSecond - (System.currentTimeMillis() - start) - 2000;
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
            }
        } catch (IOException | InterruptedException clientGoneOrStopped) {
            // the listener left (or the server stops)
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            ex.close();
        }
    }

    private void serveStatus(HttpExchange ex) throws IOException {
        String body;
        synchronized (this) {
            // The stream status field is always 1 here, whereas a SHOUTcast v1 server reports 0
            // when no source feeds the stream.
            body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + bitrate() + "," + STREAM_TITLE + "</body></html>";
        }
        send(ex, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The live file's bitrate in kbps, from its WAV header. */
    private int bitrate() {
        return liveBytesPerSecond * 8 / 1000;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
