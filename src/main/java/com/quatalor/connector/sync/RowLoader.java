package com.quatalor.connector.sync;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ColumnDef;
import com.quatalor.model.TableDef;
import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Pardot source: logs in at the Salesforce login server of the settings ([[pardot]] login_url)
 * with the password grant of a connected app (its client id and secret, the user's name and
 * password), then reads the Pardot API at the endpoint for one business unit: its objects, their
 * fields and the objects they join, and their rows.
 */
public class RowLoader {
	public static final String API_PATH = "/api/v5/objects";

	private final HttpClient http = HttpClient.newHttpClient();
	private String token;
	private String businessUnitId;
	private String endpoint;

	/**
	 * @param clientId the connected app's client id, which a Pardot source keeps as its url
	 * @param password the user's password, its security token appended
	 */
	public void connect(String clientId, String username, String clientSecret, String password, String businessUnitId, String endpoint)
			throws GenericException {
		this.businessUnitId = businessUnitId;
		this.endpoint = endpoint;
		String form = "grant_type=password&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret) + "&username=" + encode(username)
				+ "&password=" + encode(password);
		String login = igcServer.getInstance().environment.getValue("pardot", "login_url");
		HttpRequest request = HttpRequest.newBuilder(URI.create(login + "/services/oauth2/token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		token = send(request).path("access_token").asText();
	}

	public boolean isConnected() {
		return token != null;
	}

	/** the names of the objects of the business unit */
	public List<String> listObjects() throws GenericException {
		List<String> names = new ArrayList<String>();
		for (JsonNode object : get(API_PATH).path("values")) {
			names.add(object.path("name").asText());
		}
		return names;
	}

	/** an object as a table: its fields with their type, length and key, and the objects it joins */
	public TableDef describe(String name) throws GenericException {
		JsonNode answer = get(API_PATH + "/" + name + "/describe");
		TableDef table = new TableDef();
		table.name = name;
		for (JsonNode field : answer.path("fields")) {
			ColumnDef column = new ColumnDef();
			column.name = field.path("name").asText();
			column.sourceType = field.path("type").asText();
			column.length = field.path("length").asInt();
			column.key = field.path("key").asBoolean();
			table.fields.add(column);
		}
		answer.path("joins").forEach(join -> table.joinTables.add(join.asText()));
		return table;
	}

	/**
	 * Inserts the rows of the table's object whose id is above lastRecordId (every page of them)
	 * with stmt, its fields in the table's order, and the ids each row joins with the statement of
	 * the joined object in joinStmts (the row's id and the joined id).
	 */
	public void loadRows(Connection conn, PreparedStatement stmt, TableDef table, Map<String, PreparedStatement> joinStmts, int lastRecordId)
			throws Exception {
		List<String> names = new ArrayList<String>();
		table.fields.forEach(field -> names.add(field.name));
		String next = API_PATH + "/" + table.name + "?fields=" + encode(String.join(",", names)) + "&idGreaterThan=" + lastRecordId;
		while (next != null) {
			JsonNode page = get(next);
			for (JsonNode row : page.path("values")) {
				for (int c = 0; c < names.size(); c++) {
					stmt.setObject(c + 1, value(table.fields.get(c), row.get(names.get(c))));
				}
				stmt.executeUpdate();
				for (Map.Entry<String, PreparedStatement> join : joinStmts.entrySet()) {
					for (JsonNode id : row.path(join.getKey() + "_ids")) {
						join.getValue().setObject(1, row.path(table.name + "_id").numberValue());
						join.getValue().setObject(2, id.numberValue());
						join.getValue().executeUpdate();
					}
				}
			}
			next = page.hasNonNull("nextPageUrl") ? page.path("nextPageUrl").asText() : null;
		}
	}

	private JsonNode get(String path) throws GenericException {
		if (token == null) {
			throw new GenericException("not connected to Pardot");
		}
		return send(HttpRequest.newBuilder(URI.create(endpoint + path)).header("Authorization", "Bearer " + token)
				.header("Pardot-Business-Unit-Id", businessUnitId).GET().build());
	}

	private JsonNode send(HttpRequest request) throws GenericException {
		try {
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			JsonNode answer = igcServer.objectMapper.readTree(response.body());
			if (response.statusCode() >= 400) {
				throw new GenericException(answer.path("error_description").asText(answer.path("message").asText(response.body())));
			}
			return answer;
		} catch (GenericException e) {
			throw e;
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}

	private static Object value(ColumnDef field, JsonNode value) {
		if (value == null || value.isNull()) {
			return null;
		}
		if ("datetime".equals(field.sourceType)) {
			return Timestamp.from(OffsetDateTime.parse(value.asText()).toInstant());
		}
		return value.isNumber() ? value.numberValue() : value.isBoolean() ? (Object) value.booleanValue() : value.asText();
	}

	private static String encode(String text) {
		return URLEncoder.encode(text != null ? text : "", StandardCharsets.UTF_8);
	}
}
