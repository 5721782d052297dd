package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the remote servers the app's lists name (a podcast feed, remote audio files and a
 * live stream), which can't be had here: a plain JDK HTTP server on this machine that serves the
 * files beside it. Start it from the project folder with
 * {@code java -cp target/classes standin.StandInServer}; the tests start it themselves.
 */
public class StandInServer {
    /** The port the app's track arrays name, on localhost. */
    public static final int PORT = 18089;

    private static final String STREAM_SONG = "song.wav";

    private final File folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final HttpServer server;

    public StandInServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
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
            out.write(body);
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
        listeners.incrementAndGet();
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

    public static void main(String[] args) throws IOException {
        new StandInServer(new File("stubs/standin"), args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }
}
