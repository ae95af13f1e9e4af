/*
 * Serves HTTP on the loopback address, routing every request through one handler by path. The
 * constructor parses the WAV file's chunks first, and when no samples are found the format stays
 * null, so /live falls through to the file lookup and /7.html reports the stream as down with a
 * zero bitrate. Listener counters are changed and read only while holding the server's lock, and
 * each stream gives back its slot in a finally block. stop clears the running flag that stream
 * loops check before every chunk, then stops the HTTP server and its daemon threads; the timer
 * calls it once the lifetime runs out.
 */
package id.pritafen.lagudiananicoffline;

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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the songs' web host and the radio's stream server, which can't be had here.
 * It listens on localhost only and serves the files of stubs/server/files/ (the audio files and
 * songs.m3u), a live stream at /live that loops the samples of radio.wav behind a WAV header
 * and counts its listeners, and a Shoutcast-v1-style status page /7.html computed from that
 * count. It stops by itself after LIFETIME_MS.
 * Run: {@code java stubs/server/StubServer.java [port] [folder]} from the repository root;
 * tests: {@code StubServer server = StubServer.start(port); ... server.stop();}.
 */
public class StubServer {
    static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final String STREAM_FILE = "radio.wav";
    static final String STREAM_TITLE = "Stub Radio Tone";
    static final long STREAM_MS = 60000;
    static final long LIFETIME_MS = 30 * 60000;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Timer timer = new Timer(true);
    private final File folder;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int currentListeners, peakListeners;
    private volatile boolean running = true;
    /** The stream file's format chunk (null when it can't be read) and its samples. */
    private ByteBuffer format;
    private byte[] samples;

    private StubServer(int port, File folder) throws IOException {
        this.folder = folder;
        readStreamFile(new File(folder, STREAM_FILE));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the given port serving stubs/server/files/ of the working directory. */
    public static StubServer start(int port) throws IOException {
        File folder = new File("stubs/server/files");
        return start(port, folder.isDirectory() ? folder : new File("files"));
    }

    /** Starts a server on the given port serving the given folder; it stops after LIFETIME_MS. */
    public static StubServer start(int port, File folder) throws IOException {
        StubServer server = new StubServer(port, folder);
        server.http.start();
        server.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                server.stop();
            }
        }, LIFETIME_MS);
        return server;
    }

    /** Stops the server and ends the live streams. */
    public void stop() {
        running = false;
        timer.cancel();
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("StubServer on http://localhost:" + port + "/ serving " + server.folder
                + " for " + LIFETIME_MS / 60000 + " minutes");
    }

    /** Reads the "fmt " and "data" chunks of the stream's WAV file. */
    private void readStreamFile(File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        for (int pos = 12; pos + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), pos, 4, StandardCharsets.US_ASCII);
            int size = Math.min(wav.getInt(pos + 4), wav.limit() - pos - 8);
            if (id.equals("fmt ")) {
                format = ByteBuffer.wrap(wav.array(), pos + 8, 16).slice().order(ByteOrder.LITTLE_ENDIAN);
            } else if (id.equals("data")) {
                samples = new byte[size];
                System.arraycopy(wav.array(), pos + 8, samples, 0, size);
            }
            pos += 8 + size + (size & 1);
        }
        if (samples == null || samples.length == 0) {
            format = null;
        }
    }

    /** Bytes per second of the stream file (its byteRate field). */
    private int byteRate() {
        return format.getInt(8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/live") && format != null) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    body = "<html><body>" + currentListeners + "," + (running && format != null ? 1 : 0)
                            + "," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + ","
                            + (format != null ? byteRate() * 8 / 1000 : 0) + "," + STREAM_TITLE + "</body></html>";
                }
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".wav") ? "audio/wav" : lower.endsWith(".mp3") ? "audio/mpeg"
                : lower.endsWith(".m3u") ? "audio/x-mpegurl" : lower.endsWith(".html") ? "text/html"
                : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends a WAV header, then the stream file's samples in a loop at its own rate, for STREAM_MS at most. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            peakListeners = Math.max(peakListeners, ++currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(Integer.MAX_VALUE)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).put(format.duplicate())
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(Integer.MAX_VALUE - 36);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header.array());
            byte[] chunk = new byte[Math.max(1, byteRate() / 10)];
            long end = System.currentTimeMillis() + STREAM_MS;
            for (int pos = 0; running && System.currentTimeMillis() < end; pos = (pos + chunk.length) % samples.length) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = samples[(pos + i) % samples.length];
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
