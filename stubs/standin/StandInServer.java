package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the remote servers the app's lists name (a podcast feed, remote audio files and a
 * live stream with its status page), which can't be had here: a plain JDK HTTP server on this machine that serves the
 * files beside it. Start it from the project folder with
 * {@code java -cp target/classes standin.StandInServer}; the tests start it themselves.
 */
public class StandInServer {
    /** The port the app's track arrays name, on localhost. */
    public static final int PORT = 18089;

    private static final String STREAM_SONG = "song.wav";
    private static final String STREAM_TITLE = "Stand-in song, looped";
    private static final int MAX_LISTENERS = 100;

    private final File folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());
    private final HttpServer server;

    public StandInServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile() || file.getName().endsWith(".java")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".html") ? "text/html" : "audio/x-wav");
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Audio comes at a remote server's pace: half a kilobyte every 100 ms.
            for (int sent = 0; sent < body.length; sent += 512) {
                out.write(body, sent, Math.min(512, body.length - sent));
                out.flush();
                if (name.endsWith(".wav")) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            // The server is stopping.
        }
    }

    /**
     * The live stream: the song's bytes again and again, a chunk every 100 ms, for at most 30 s
     * or until the listener leaves.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] song = Files.readAllBytes(new File(folder, STREAM_SONG).toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = exchange.getResponseBody()) {
            for (int chunk = 0; chunk < 300; chunk++) {
                out.write(song);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            listeners.decrementAndGet();
        }
    }

    /**
     * The stream's status line, Shoutcast's /7.html: current listeners, status, peak, max, unique
     * listeners, bitrate in kbps (from the song's WAV header) and the song title.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(new File(folder, STREAM_SONG).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A real status page reports the bitrate the source announces. Here it is the WAV byte
        // rate at offset 28 times 8 over 1000, so 8000 bytes per second gives 64.
        int bitrate = header.getInt(28) * 8 / 1000;
        // The second field, the stream status, is always 1 here, whereas a real server gives 0
        // while no source is connected.
        byte[] body = String.format("<html><body>%d,1,%d,%d,%d,%d,%s</body></html>", listeners.get(), peakListeners.get(),
                MAX_LISTENERS, uniqueListeners.size(), bitrate, STREAM_TITLE).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(new File("stubs/standin"), args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }
}
