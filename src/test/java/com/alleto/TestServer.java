/*
 * Gives each test its own local HTTP endpoint. Each route added with on is wrapped, so the logging
 * and body capture run before the test's own handler. The static helpers build replies and
 * checksums, and manifestEntry emits JSON whose download URL points back at this server's port.
 */
package com.alleto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on localhost for the tests; records every request as "METHOD /path body" and hands
 * the body on as the exchange attribute "body".
 */
public final class TestServer implements AutoCloseable {

    /**
     * Handlers run on pool threads while the test thread reads this list, hence the copy-on-write
     * list.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reports the port actually bound.
        this(0);
    }

    public TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // A cached pool means a handler that blocks, such as one waiting on a latch, does not hold
        // up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public TestServer on(String path, int status, String body) {
        return on(path, ex -> reply(ex, status, body.getBytes(StandardCharsets.UTF_8)));
    }

    public TestServer on(String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            // The body stream can be read only once, so it is read here and handed on through the
            // attribute. Logging first records the request even if the handler then blocks or
            // throws.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
            ex.setAttribute("body", body);
            handler.handle(ex);
        });
        return this;
    }

    public long count(String methodAndPath) {
        // The trailing space makes the path match exact: "POST /auth/login" counts a login request
        // but not one to "/auth/login2".
        return requests.stream().filter(r -> r.startsWith(methodAndPath + " ")).count();
    }

    public static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpExchange there is no body; 0 would instead mean a chunked body.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** A manifest entry for {@code name} served by this server with the given checksum. */
    public String manifestEntry(String name, String checksum) {
        // The fragment has no surrounding braces so callers can join entries into one object;
        // version and size are fixed values.
        return "\"" + name + "\":{\"url\":\"" + url() + "/downloads/" + name + "\",\"checksum\":\"" + checksum
            + "\",\"version\":\"1.0.0\",\"size\":1}";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
