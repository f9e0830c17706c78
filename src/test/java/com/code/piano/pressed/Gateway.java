package com.code.piano.pressed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import forum.ForumServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What stands between the app and its server when that server is down or slow, in the server's
 * place on ports 80 and 443: it answers every request with one status and body, each held until
 * let go, and notes the paths that were sent a token over plain http.
 */
final class Gateway implements HttpHandler {
    final List<String> plainTokens = new CopyOnWriteArrayList<>();
    final AtomicInteger answered = new AtomicInteger();
    private final int status;
    private final byte[] body;
    private final CountDownLatch go;
    private final HttpServer http;
    private final HttpsServer https;

    Gateway(int status, String body, boolean held) throws Exception {
        this.status = status;
        this.body = body.getBytes(StandardCharsets.UTF_8);
        go = new CountDownLatch(held ? 1 : 0);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ForumServer.sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** A proxy's answer for a server that is down. */
    static Gateway bad(boolean held) throws Exception {
        return new Gateway(502, "<html><body><h1>502 Bad Gateway</h1></body></html>", held);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!(exchange instanceof HttpsExchange) && form.contains("token=")) {
            plainTokens.add(exchange.getRequestURI().getPath());
        }
        try {
            go.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        answered.incrementAndGet();
    }

    void letGo() {
        go.countDown();
    }

    void stop() {
        go.countDown();
        http.stop(0);
        https.stop(0);
    }
}
