/*
 * Serves files over the JDK HttpServer on a free loopback port. Every request path, minus its
 * leading slash, is recorded in requested. It is then answered with the manifest text, the
 * published bytes, or a 404. publish stores the bytes and appends a manifest line together.
 * Because files is package-visible, a test can replace the bytes afterwards so they no longer
 * match the listed hash.
 */
package com.jalrora.launcher;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** An update service for the tests: serves its files at its root, beside the manifest.txt that lists them. */
final class UpdateServer implements AutoCloseable {

    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> requested = new CopyOnWriteArrayList<>();
    private final StringBuffer manifest = new StringBuffer();
    private final HttpServer http;

    UpdateServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // "/lib/missing.txt" becomes "lib/missing.txt", the same form used as the key in
            // files.
            String path = exchange.getRequestURI().getPath().substring(1);
            requested.add(path);
            byte[] body = path.equals("manifest.txt")
                    ? manifest.toString().getBytes(StandardCharsets.UTF_8) : files.get(path);
            // A length of -1 sends no body. So an empty file or an empty manifest still returns
            // 200 with nothing after the headers.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Serves {@code content} at {@code path} and lists it in the manifest. */
    void publish(String path, byte[] content) throws Exception {
        files.put(path, content);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        // Example line: "<64 hex digits> 4 current.txt" for the content "same". The path is
        // written as given, so "../outside.txt" is listed unchanged.
        manifest.append(sha256).append(' ').append(content.length).append(' ').append(path).append('\n');
    }

    void clear() {
        files.clear();
        requested.clear();
        manifest.setLength(0);
    }

    @Override public void close() {
        http.stop(0);
    }
}
