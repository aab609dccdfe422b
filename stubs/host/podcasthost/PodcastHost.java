package podcasthost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the podcast's host: a small HTTP server on this machine that serves the RSS feed
 * and the episodes' audio files in stubs/host/podcast/. The app fetches them from example.com
 * addresses; start() points the JVM's http proxy setting here, and a proxy request carries the
 * full address, so files are served by the path alone (/podcast/feed.xml, /podcast/episode1.mp3).
 * A path that names no file answers 404.
 */
public final class PodcastHost {

    private static final Path ROOT = Paths.get("stubs", "host");

    private final HttpServer server;

    private PodcastHost(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the host on a free port of 127.0.0.1 and makes it the JVM's http proxy.
     */
    public static PodcastHost start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(ROOT.resolve("podcast")) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    file.toString().endsWith(".xml") ? "application/rss+xml" : "audio/mpeg");
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file, body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return new PodcastHost(server);
    }

    /**
     * Stops the host and clears the proxy setting.
     */
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
