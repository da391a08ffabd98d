/*
 * Stand-in for the SGIS geocoder service (OpenAPI2/geocoder.do), which can't be had here: an HTTP
 * server on 127.0.0.1 that answers the query SgisGeocoder sends (type, sido, sigungu, dong, jibun,
 * roadname, bdnum) from the address table it holds. Every parameter given must equal the row's
 * value; the answer lists the matching rows with their coordinates, errCd -100 when none matches.
 * The setting [[geocode]] sgis_url points SgisGeocoder at it.
 */
package com.quatalor.stubs;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SgisGeocodeServer extends LoopbackServer {
    /** columns of the address table; x and y follow them */
    public static final String[] COLUMNS = {"sido", "sigungu", "dong", "jibun", "roadname", "bdnum"};

    private final List<String[]> table;

    /** @param table rows of sido, sigungu, dong, jibun, roadname, bdnum, x, y */
    public SgisGeocodeServer(int port, List<String[]> table) throws IOException {
        this.table = table;
        listen(port, "/OpenAPI2/geocoder.do", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            reply(exchange, 200, answer(exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
        });
    }

    public String getUrl() {
        return super.getUrl() + "/OpenAPI2/geocoder.do";
    }

    private String answer(URI uri) {
        Map<String, String> query = params(uri.getRawQuery());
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
