/*
 * Runs a loopback HTTP server that logs every request as "METHOD URI BODY" and answers each one
 * with the current status and answer. Tests point the app at url(), change status or answer
 * between steps, and read the log back with request(n).
 */
package com.drarevan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An HTTP server on this machine in place of the analytics and support servers: records each request, gives one answer. */
class LocalServer implements AutoCloseable {
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because the handler reads status and answer on the server's thread while the test
     * thread changes them.
     */
    volatile int status = 200;
    volatile String answer = "{}";
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Waits for the n-th request (from 1). */
    String request(int n) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about five seconds. If fewer than n requests
        // arrived by then, the get below throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && requests.size() < n; i++) {
            Thread.sleep(10);
        }
        return requests.get(n - 1);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
