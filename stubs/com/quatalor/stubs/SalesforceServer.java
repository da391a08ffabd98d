/*
 * Stand-in for Salesforce, which can't be had here: an HTTP server on 127.0.0.1 that answers the
 * calls SalesforceConnector makes from the objects it holds (their fields and records, kept in an H2
 * database in memory, a table an object): the SOAP login (/services/Soap/u/{version}) for its one
 * user, and with the session it gives, the REST calls sobjects, sobjects/{name}/describe and query
 * (the SOQL run as SQL, pageSize records a page, the rest behind nextRecordsUrl).
 */
package com.quatalor.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imitates Salesforce on a loopback HTTP server. A SOAP login with its one username and password
 * yields a session id, and requests bearing that id can list and describe objects made by
 * createObject and query the records added by addRecord, which are kept in in-memory H2. Results
 * over pageSize are paged through cursors, and each cursor is removed once fetched.
 */
public class SalesforceServer extends LoopbackServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String username;
    private final String password;
    private final int pageSize;
    private final Set<String> sessions = new HashSet<String>();
    /** field types by object name */
    private final Map<String, Map<String, String>> objects = new LinkedHashMap<String, Map<String, String>>();
    /** the records a query left for its next pages, by cursor */
    private final Map<String, List<ObjectNode>> cursors = new HashMap<String, List<ObjectNode>>();
    private final Connection records;

    public SalesforceServer(int port, String username, String password, int pageSize) throws IOException, SQLException {
        this.username = username;
        this.password = password;
        this.pageSize = pageSize;
        records = DriverManager.getConnection("jdbc:h2:mem:sf-" + UUID.randomUUID());
        listen(port, "/", this::serve);
    }

    /** an object of the given field types (string, double, int, boolean, date, datetime, ...) */
    public void createObject(String name, Map<String, String> fieldTypes) throws SQLException {
        objects.put(name, fieldTypes);
        List<String> columns = new ArrayList<String>();
        fieldTypes.forEach((field, type) -> columns.add(field + " " + (type.equals("double") ? "DOUBLE" : type.equals("int") ? "INT"
                : type.equals("boolean") ? "BOOLEAN" : type.equals("date") ? "DATE" : type.equals("datetime") ? "TIMESTAMP" : "VARCHAR")));
        records.createStatement().execute("CREATE TABLE " + name + " (" + String.join(", ", columns) + ")");
    }

    /** a record of an object, its values in the order of the object's fields */
    public void addRecord(String name, Object... values) throws SQLException {
        insert(records, name, values);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.startsWith("/services/Soap/u/")) {
            String envelope = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            if (username.equals(tag(envelope, "username")) && password.equals(tag(envelope, "password"))) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                // The organization id in serverUrl is fixed here, where Salesforce gives the org's
                // own id.
                answer = "<loginResponse><result><serverUrl>" + getUrl() + path + "/00D000000000001</serverUrl><sessionId>" + session
                        + "</sessionId><userName>" + username + "</userName></result></loginResponse>";
            } else {
                status = 500;
                answer = "<soapenv:Fault><faultcode>INVALID_LOGIN</faultcode><faultstring>INVALID_LOGIN: Invalid username, password, security token; or user locked out.</faultstring></soapenv:Fault>";
            }
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + answer + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        } else {
            Object answer;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Sessions here never expire, unlike Salesforce sessions, which time out.
            if (auth == null || !sessions.contains(auth.replaceFirst("^Bearer ", ""))) {
                status = 401;
                answer = error("INVALID_SESSION_ID", "Session expired or invalid");
            } else {
                try {
                    answer = rest(path.replaceFirst("^/services/data/v[0-9.]+/", ""), exchange.getRequestURI().getRawQuery());
                } catch (SQLException e) {
                    status = 400;
                    answer = error("MALFORMED_QUERY", e.getMessage());
                }
                if (answer == null) {
                    status = 404;
                    answer = error("NOT_FOUND", "The requested resource does not exist");
                }
            }
            body = JSON.writeValueAsBytes(answer);
        }
        reply(exchange, status, body);
    }

    private Object rest(String resource, String rawQuery) throws SQLException {
        ObjectNode answer = JSON.createObjectNode();
        if (resource.equals("sobjects")) {
            ArrayNode list = answer.putArray("sobjects");
            objects.keySet().forEach(name -> list.addObject().put("name", name).put("queryable", true));
            return answer;
        }
        Matcher describe = Pattern.compile("sobjects/(\\w+)/describe").matcher(resource);
        if (describe.matches()) {
            Map<String, String> fields = objects.get(describe.group(1));
            if (fields == null) {
                return null;
            }
            ArrayNode list = answer.put("name", describe.group(1)).putArray("fields");
            // Every string field reports length 255 and every other field 0, where Salesforce
            // gives each field's own length.
            fields.forEach((field, type) -> list.addObject().put("name", field).put("type", type).put("length", type.equals("string") ? 255 : 0));
            return answer;
        }
        List<ObjectNode> found;
        if (resource.equals("query")) {
            // The query text goes to H2 unchanged, so only SOQL that is also valid H2 SQL runs;
            // other SOQL fails as MALFORMED_QUERY.
            found = select(URLDecoder.decode(rawQuery.replaceFirst("^q=", ""), StandardCharsets.UTF_8));
        } else if (resource.startsWith("query/") && cursors.containsKey(resource.substring(6))) {
            found = cursors.remove(resource.substring(6));
        } else {
            return null;
        }
        answer.put("totalSize", found.size()).put("done", found.size() <= pageSize);
        if (found.size() > pageSize) {
            String cursor = UUID.randomUUID().toString();
            cursors.put(cursor, new ArrayList<ObjectNode>(found.subList(pageSize, found.size())));
            // The next-page link always names v58.0, whatever version the request used.
            answer.put("nextRecordsUrl", "/services/data/v58.0/query/" + cursor);
        }
        answer.putArray("records").addAll(found.subList(0, Math.min(pageSize, found.size())));
        return answer;
    }

    private List<ObjectNode> select(String soql) throws SQLException {
        SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        datetime.setTimeZone(TimeZone.getTimeZone("UTC"));
        Matcher from = Pattern.compile("(?i)\\bFROM\\s+(\\w+)").matcher(soql);
        String type = from.find() ? from.group(1) : "";
        List<ObjectNode> found = new ArrayList<ObjectNode>();
        try (ResultSet rs = records.createStatement().executeQuery(soql)) {
            while (rs.next()) {
                ObjectNode record = JSON.createObjectNode();
                // Record attributes carry only the type, without the url Salesforce adds.
                record.putObject("attributes").put("type", type);
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    Object value = rs.getObject(c);
                    String name = objects.get(type).keySet().stream().filter(rs.getMetaData().getColumnLabel(c)::equalsIgnoreCase).findFirst().orElse(rs.getMetaData().getColumnLabel(c));
                    record.putPOJO(name, value instanceof Timestamp ? datetime.format(value) : value instanceof java.sql.Date ? value.toString() : value);
                }
                found.add(record);
            }
        }
        return found;
    }

    private static ArrayNode error(String code, String message) {
        ArrayNode answer = JSON.createArrayNode();
        answer.addObject().put("message", message).put("errorCode", code);
        return answer;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : null;
    }
}
