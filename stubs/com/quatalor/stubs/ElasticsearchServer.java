/*
 * Stand-in for an Elasticsearch server, which can't be had here: an HTTP server on 127.0.0.1 that
 * answers the calls ElasticsearchConnector makes from the indices it holds (name, field types and
 * documents): GET / (the cluster's information), GET /* and GET /{index} (the indices with their
 * mappings), POST /_sql?format=json (the query run on the documents, which it keeps in an H2
 * database in memory, a table an index). With a user set, requests need its Basic credentials.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ElasticsearchServer extends LoopbackServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String clusterName;
    private final String clusterUuid = UUID.randomUUID().toString();
    private final String credentials;
    /** field types by index name */
    private final Map<String, Map<String, String>> indices = new LinkedHashMap<String, Map<String, String>>();
    private final Connection documents;

    /** @param user null: no credentials asked */
    public ElasticsearchServer(int port, String clusterName, String user, String password) throws IOException, SQLException {
        this.clusterName = clusterName;
        this.credentials = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        documents = DriverManager.getConnection("jdbc:h2:mem:es-" + clusterUuid + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        listen(port, "/", this::serve);
    }

    public String getUrl() {
        return super.getUrl() + "/";
    }

    /** an index of the given field types (keyword, text, long, double, date, ...) */
    public void createIndex(String name, Map<String, String> fieldTypes) throws SQLException {
        indices.put(name, fieldTypes);
        StringBuilder ddl = new StringBuilder("CREATE TABLE \"" + name + "\" (");
        for (Map.Entry<String, String> field : fieldTypes.entrySet()) {
            String type = field.getValue();
            ddl.append(ddl.charAt(ddl.length() - 1) == '(' ? "" : ", ").append('"').append(field.getKey()).append("\" ")
                    .append(type.equals("long") || type.equals("integer") ? "BIGINT" : type.equals("double") || type.equals("float") ? "DOUBLE" : "VARCHAR");
        }
        documents.createStatement().execute(ddl.append(')').toString());
    }

    /** a document of an index, its values in the order of the index's fields */
    public void addDocument(String index, Object... values) throws SQLException {
        insert(documents, "\"" + index + "\"", values);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        Object answer;
        if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\"");
            status = 401;
            answer = error("security_exception", "missing or wrong credentials");
        } else if (path.isEmpty()) {
            ObjectNode info = JSON.createObjectNode().put("name", "node-1").put("cluster_name", clusterName).put("cluster_uuid", clusterUuid);
            info.putObject("version").put("number", "7.17.0");
            answer = info;
        } else if (path.equals("_sql")) {
            answer = sql(JSON.readTree(exchange.getRequestBody()).path("query").asText());
        } else {
            ObjectNode found = JSON.createObjectNode();
            for (Map.Entry<String, Map<String, String>> index : indices.entrySet()) {
                if (path.equals("*") || path.equals(index.getKey())) {
                    ObjectNode properties = found.putObject(index.getKey()).putObject("mappings").putObject("properties");
                    index.getValue().forEach((field, type) -> properties.putObject(field).put("type", type));
                }
            }
            status = found.size() == 0 ? 404 : 200;
            answer = found.size() == 0 ? error("index_not_found_exception", "no such index [" + path + "]") : found;
        }
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        reply(exchange, status, body);
    }

    private ObjectNode sql(String query) {
        try (ResultSet rs = documents.createStatement().executeQuery(query)) {
            ObjectNode answer = JSON.createObjectNode();
            ArrayNode columns = answer.putArray("columns");
            int count = rs.getMetaData().getColumnCount();
            for (int c = 1; c <= count; c++) {
                columns.addObject().put("name", rs.getMetaData().getColumnLabel(c));
            }
            ArrayNode rows = answer.putArray("rows");
            while (rs.next()) {
                ArrayNode row = rows.addArray();
                for (int c = 1; c <= count; c++) {
                    row.addPOJO(rs.getObject(c));
                }
            }
            return answer;
        } catch (SQLException e) {
            return error("parsing_exception", e.getMessage());
        }
    }

    private static ObjectNode error(String type, String reason) {
        ObjectNode answer = JSON.createObjectNode();
        answer.putObject("error").put("type", type).put("reason", reason);
        return answer;
    }
}
