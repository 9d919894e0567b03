/*
 * Opens an HTTP server on the loopback address when constructed, maps each request path onto a
 * file under the given root, and answers with the whole file and a suffix-based content type, or
 * an empty 404. The server runs until close stops it.
 */
package com.mivorio.dev640283.app692965;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the files under a folder over HTTP on 127.0.0.1 (404 for anything else), with a content
 * type taken from the file name. Tests and StartApp serve stubs/feeds with it on port 8089.
 */
final class StaticFileServer implements AutoCloseable {

    static final int FEED_PORT = 8089;

    private final HttpServer server;

    StaticFileServer(final File root, int port) throws IOException {
        // Backlog 0 lets the system choose the queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to root, so "/a.xml" resolves to root/a.xml.
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // Length -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The whole file is read first so its exact length can go in the headers.
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves stubs/feeds, the stand-in for the podcasts' feed host. */
    static StaticFileServer feeds() throws IOException {
        return new StaticFileServer(new File("stubs/feeds"), FEED_PORT);
    }

    String url(String path) {
        // Uses the bound port; callers pass a path without a leading slash.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    @Override
    public void close() {
        // A zero delay stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
