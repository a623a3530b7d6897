/*
 * Serves one byte array over HTTP on a free loopback port, and every path gets the same bytes, so
 * url only varies the name the player sees. A Range header of the form bytes=from-to or
 * bytes=from- is answered with 206, a Content-Range and just that slice. Without a Range header
 * the answer is 200 with everything.
 */
package org.torravik.example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Serves bytes over HTTP on 127.0.0.1, with Range requests answered by 206, for the tests that load a URL.
 */
public final class MediaServer implements AutoCloseable {

    private final HttpServer server;

    public MediaServer(final byte[] content) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = content.length - 1;
            if (range != null) {
                // The -1 limit keeps the empty end of "bytes=100-", and that range then runs to
                // the last byte.
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    // An end past the content is clamped to its last byte.
                    to = Math.min(to, Integer.parseInt(bounds[1]));
                }
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            }
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content, from, to - from + 1);
            } catch (IOException dropped) {
                // the player closed the connection early
            }
        });
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The app's asset clip.mp4: a faststart MP4, 96x64, 2.0 s, video and audio. */
    public static byte[] clip() throws IOException {
        return Files.readAllBytes(Paths.get("src/test/assets/clip.mp4"));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
