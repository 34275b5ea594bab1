/*
 * Stand-in for the panel's decline endpoint, which can't be had here: a JDK HTTP server on
 * 127.0.0.1 that takes the JSON POSTed to /api/consult_sessions/quick-request/app-decline/,
 * records each token it gets and answers 200.
 */
package com.jalrotor.panel;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeclinePanel {
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public DeclinePanel(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/consult_sessions/quick-request/app-decline/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            try {
                if ("POST".equals(exchange.getRequestMethod())) tokens.add(new JSONObject(body).getString("token"));
            } catch (JSONException e) {
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
