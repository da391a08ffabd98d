/*
 * Part of the stand-ins below (not a stand-in itself): the HTTP server on 127.0.0.1 each of them
 * answers on, and the helpers they share (the answer's body, the query's parameters, an H2 row).
 */
package com.quatalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

abstract class LoopbackServer {
    private HttpServer http;

    /** serves the handler at the path on 127.0.0.1:port (0: a free port) */
    void listen(int port, String path, HttpHandler handler) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(path, handler);
        http.start();
    }

    /** the server's address */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** sends the status and the body as the answer of the exchange */
    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** the parameters of a query string or form body (null: none) */
    static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : text != null ? text.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** a row of the table name of the database, its values in the order of the table's columns */
    static void insert(Connection db, String name, Object... values) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO " + name + " VALUES (" + "?, ".repeat(values.length - 1) + "?)")) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
