/*
 * Stand-in for Pardot and the Salesforce login it goes through, which can't be had here: an HTTP
 * server on 127.0.0.1 that answers the calls RowLoader makes from the objects it holds (their
 * fields, rows and joined ids, kept in an H2 database in memory, a table an object and a table a
 * join): the password grant (/services/oauth2/token) of its one connected app and user, and with
 * the token it gives and its business unit, the objects (/api/v5/objects), an object's fields and
 * joins (/api/v5/objects/{name}/describe) and its rows above an id (/api/v5/objects/{name},
 * pageSize rows a page, the rest behind nextPageUrl).
 */
package com.quatalor.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PardotServer extends LoopbackServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** client_id, client_secret, username and password of the grant it accepts */
    private final Map<String, String> grant = new HashMap<String, String>();
    private final String businessUnitId;
    private final int pageSize;
    private final Set<String> tokens = new HashSet<String>();
    /** field types by object name; the first field of an object is its id, {name}_id */
    private final Map<String, Map<String, String>> objects = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, List<String>> joins = new HashMap<String, List<String>>();
    private final Connection rows;

    public PardotServer(int port, String clientId, String clientSecret, String username, String password, String businessUnitId, int pageSize)
            throws IOException, SQLException {
        grant.put("client_id", clientId);
        grant.put("client_secret", clientSecret);
        grant.put("username", username);
        grant.put("password", password);
        this.businessUnitId = businessUnitId;
        this.pageSize = pageSize;
        rows = DriverManager.getConnection("jdbc:h2:mem:pd-" + UUID.randomUUID());
        listen(port, "/", this::serve);
    }

    /** an object with the id field {name}_id and the given fields (varchar, int, double, boolean, date, datetime), joined to the objects named */
    public void createObject(String name, Map<String, String> fieldTypes, String... joined) throws SQLException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put(name + "_id", "int");
        fields.putAll(fieldTypes);
        objects.put(name, fields);
        joins.put(name, List.of(joined));
        List<String> columns = new ArrayList<String>();
        fields.forEach((field, type) -> columns.add(field + " " + (type.equals("varchar") ? "VARCHAR" : type.equals("datetime") ? "TIMESTAMP" : type)));
        rows.createStatement().execute("CREATE TABLE " + name + " (" + String.join(", ", columns) + ")");
        for (String other : joined) {
            rows.createStatement().execute("CREATE TABLE " + name + "__" + other + " (" + name + "_id INT, " + other + "_id INT)");
        }
    }

    /** a row of an object, its id first and then its values in the order of the object's fields */
    public void addRow(String name, Object... values) throws SQLException {
        insert(rows, name, values);
    }

    /** the row id of an object joins the row joinedId of the object joined */
    public void addJoin(String name, String joined, int id, int joinedId) throws SQLException {
        rows.createStatement().execute("INSERT INTO " + name + "__" + joined + " VALUES (" + id + ", " + joinedId + ")");
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(path.equals("/services/oauth2/token") ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        ObjectNode answer = JSON.createObjectNode();
        int status = 200;
        if (path.equals("/services/oauth2/token")) {
            if (query.get("grant_type").equals("password") && grant.keySet().stream().allMatch(key -> grant.get(key).equals(query.get(key)))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer.put("access_token", token).put("token_type", "Bearer").put("instance_url", getUrl());
            } else {
                status = 400;
                answer.put("error", "invalid_grant").put("error_description", "authentication failure");
            }
        } else {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))
                    || !businessUnitId.equals(exchange.getRequestHeaders().getFirst("Pardot-Business-Unit-Id"))) {
                status = 401;
                answer.put("code", 184).put("message", "access token is invalid, unverified, or expired");
            } else {
                try {
                    status = api(path, query, answer);
                } catch (SQLException e) {
                    status = 400;
                    answer.put("code", 65).put("message", e.getMessage());
                }
            }
        }
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, status, body);
    }

    private int api(String path, Map<String, String> query, ObjectNode answer) throws SQLException {
        if (path.equals("/api/v5/objects")) {
            ArrayNode list = answer.putArray("values");
            objects.keySet().forEach(name -> list.addObject().put("name", name));
            return 200;
        }
        Matcher m = Pattern.compile("/api/v5/objects/(\\w+)(/describe)?").matcher(path);
        if (!m.matches() || !objects.containsKey(m.group(1))) {
            answer.put("code", 404).put("message", "object not found");
            return 404;
        }
        String name = m.group(1);
        if (m.group(2) != null) {
            ArrayNode fields = answer.putArray("fields");
            objects.get(name).forEach((field, type) -> fields.addObject().put("name", field).put("type", type)
                    .put("length", type.equals("varchar") ? 255 : 0).put("key", field.equals(name + "_id")));
            joins.get(name).forEach(answer.putArray("joins")::add);
            return 200;
        }
        String id = name + "_id";
        ArrayNode values = answer.putArray("values");
        int last = 0;
        try (PreparedStatement ps = rows.prepareStatement("SELECT " + query.get("fields") + ", " + id + " FROM " + name + " WHERE " + id + " > ? ORDER BY " + id)) {
            ps.setInt(1, Integer.parseInt(query.get("idGreaterThan")));
            ps.setMaxRows(pageSize + 1);
            ResultSet rs = ps.executeQuery();
            while (values.size() < pageSize && rs.next()) {
                ObjectNode row = values.addObject();
                int count = rs.getMetaData().getColumnCount();
                for (int c = 1; c < count; c++) {
                    Object value = rs.getObject(c);
                    String field = objects.get(name).keySet().stream().filter(rs.getMetaData().getColumnLabel(c)::equalsIgnoreCase).findFirst().orElse(null);
                    row.putPOJO(field, value instanceof Timestamp ? ((Timestamp) value).toInstant().toString() : value instanceof java.sql.Date ? value.toString() : value);
                }
                last = rs.getInt(count);
                for (String other : joins.get(name)) {
                    ArrayNode ids = row.putArray(other + "_ids");
                    ResultSet joined = rows.createStatement().executeQuery("SELECT " + other + "_id FROM " + name + "__" + other + " WHERE " + id + " = " + last);
                    while (joined.next()) {
                        ids.add(joined.getInt(1));
                    }
                }
            }
            if (rs.next()) {
                answer.put("nextPageUrl", "/api/v5/objects/" + name + "?fields=" + query.get("fields") + "&idGreaterThan=" + last);
            }
        }
        return 200;
    }
}
