/*
 * Stand-in for the SGIS geocoder service (OpenAPI2/geocoder.do), which can't be had here: an HTTP
 * server on 127.0.0.1 that answers the query SgisGeocoder sends (type, sido, sigungu, dong, jibun,
 * roadname, bdnum) from the address table it holds. Every parameter given must equal the row's
 * value; the answer lists the matching rows with their coordinates, errCd -100 when none matches.
 * The setting [[geocode]] sgis_url points SgisGeocoder at it.
 */
package com.quatalor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SgisGeocodeServer {
    /** columns of the address table; x and y follow them */
    public static final String[] COLUMNS = {"sido", "sigungu", "dong", "jibun", "roadname", "bdnum"};

    private final List<String[]> table;
    private final HttpServer http;

    /** @param table rows of sido, sigungu, dong, jibun, roadname, bdnum, x, y */
    public SgisGeocodeServer(int port, List<String[]> table) throws IOException {
        this.table = table;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/OpenAPI2/geocoder.do", exchange -> {
            byte[] body = answer(exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/OpenAPI2/geocoder.do";
    }

    public void stop() {
        http.stop(0);
    }

    private String answer(URI uri) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = uri.getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder found = new StringBuilder();
        for (String[] row : table) {
            boolean match = true;
            for (int c = 0; c < COLUMNS.length && match; c++) {
                String given = query.get(COLUMNS[c]);
                match = given == null || given.equals(row[c]);
            }
            if (match) {
                found.append(found.length() > 0 ? "," : "").append("{\"address\":\"")
                        .append(String.join(" ", row[0], row[1], row[2], row[3]).replaceAll(" +", " ").trim())
                        .append("\",\"x\":").append(row[6]).append(",\"y\":").append(row[7]).append('}');
            }
        }
        if (found.length() == 0) {
            return "{\"errCd\":-100,\"errMsg\":\"address not found\"}";
        }
        return "{\"errCd\":0,\"result\":[" + found + "]}";
    }

    /** java com.quatalor.stubs.SgisGeocodeServer port table.csv (one row a line, the columns of COLUMNS, x, y) */
    public static void main(String[] args) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                rows.add(line.split(",", -1));
            }
        }
        System.out.println("SGIS geocoder stand-in at " + new SgisGeocodeServer(Integer.parseInt(args[0]), rows).getUrl());
    }
}
