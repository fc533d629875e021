/*
 * Runs a local HTTP server for one test: it starts in the constructor and stops in close(). The
 * server at /api/config replies with whatever status and settings the test last set, and it logs
 * each query. Because it publishes its address in the config.service property, the app's routed
 * config requests reach the newest instance.
 */
package com.galdarel.webshell;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' config service on this machine: serves the settings it is given, and a page at /page
 * whose body is the request target it was asked for.
 */
final class ConfigServer implements AutoCloseable {
    /**
     * Test threads write these while the server's threads read them, hence volatile. A test sets
     * them before starting the activity or before forcing a refetch.
     */
    volatile int status = 200;
    volatile String settings = "{}";
    /**
     * Gets one entry per /api/config request, holding its raw query. Tests count the entries to
     * tell how many fetches the app made.
     */
    final List<String> queries = new CopyOnWriteArrayList<>();
    final HttpServer server;

    ConfigServer() throws IOException {
        // Port 0 lets the OS pick a free port, so parallel or repeated servers never clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/config", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            reply(exchange, status, settings);
        });
        server.createContext("/page", exchange -> reply(exchange, 200, exchange.getRequestURI().toString()));
        server.start();
        // This is set after start() so the port is known. Shell's routing reads it on every
        // request.
        System.setProperty("config.service", "127.0.0.1:" + port());
    }

    int port() {
        return server.getAddress().getPort();
    }

    String pageUrl() {
        return "http://127.0.0.1:" + port() + "/page";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
