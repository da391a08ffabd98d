package com.quatalor.connector.salesforce;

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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Salesforce source: logs in with the SOAP login call (user name and password, the security token
 * appended to it) and then reads through the REST API with the session it gets: the objects, their
 * fields and their records (SOQL).
 */
public class SalesforceConnector {
	public static final String API_VERSION = "58.0";

	private final HttpClient http = HttpClient.newHttpClient();
	private String sessionId;
	private String instanceUrl;

	/**
	 * @param url      the login server ("https://login.salesforce.com")
	 * @param endpoint the SOAP login address; empty: the login server's for API_VERSION
	 */
	public void connect(String url, String username, String password, String endpoint) throws GenericException {
		String login = endpoint != null && !endpoint.isEmpty() ? endpoint : url + "/services/Soap/u/" + API_VERSION;
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:urn=\"urn:partner.soap.sforce.com\"><env:Body><urn:login><urn:username>" + xml(username) + "</urn:username><urn:password>"
				+ xml(password) + "</urn:password></urn:login></env:Body></env:Envelope>";
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(login)).header("Content-Type", "text/xml; charset=UTF-8")
					.header("SOAPAction", "login").POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
			String answer = http.send(request, HttpResponse.BodyHandlers.ofString()).body();
			String fault = tag(answer, "faultstring");
			if (fault != null) {
				throw new GenericException(fault);
			}
			URI server = URI.create(tag(answer, "serverUrl"));
			instanceUrl = server.getScheme() + "://" + server.getRawAuthority();
			sessionId = tag(answer, "sessionId");
		} catch (GenericException e) {
			throw e;
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}

	/** the session of the login, null before it or after close */
	public String getConnection() {
		return sessionId;
	}

	public void close() {
		sessionId = null;
	}

	/** the names of the objects that can be queried */
	public List<String> getObjectLists() throws GenericException {
		List<String> names = new ArrayList<String>();
		for (JsonNode object : get("/services/data/v" + API_VERSION + "/sobjects").path("sobjects")) {
			if (object.path("queryable").asBoolean(true)) {
				names.add(object.path("name").asText());
			}
		}
		return names;
	}

	/** an object as a table: its fields with their type and length */
	public TableDef describe(String name) throws GenericException {
		TableDef table = new TableDef();
		table.name = name;
		for (JsonNode field : get("/services/data/v" + API_VERSION + "/sobjects/" + name + "/describe").path("fields")) {
			ColumnDef column = new ColumnDef();
			column.name = field.path("name").asText();
			column.sourceType = field.path("type").asText();
			column.length = field.path("length").asInt();
			table.fields.add(column);
		}
		return table;
	}

	/** the records of a SOQL query, every page of them */
	public List<JsonNode> query(String soql) throws GenericException {
		List<JsonNode> records = new ArrayList<JsonNode>();
		String next = "/services/data/v" + API_VERSION + "/query?q=" + URLEncoder.encode(soql, StandardCharsets.UTF_8);
		while (next != null) {
			JsonNode page = get(next);
			page.path("records").forEach(records::add);
			next = page.path("done").asBoolean(true) ? null : page.path("nextRecordsUrl").asText();
		}
		return records;
	}

	private JsonNode get(String path) throws GenericException {
		if (sessionId == null) {
			throw new GenericException("not connected to Salesforce");
		}
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(instanceUrl + path)).header("Authorization", "Bearer " + sessionId).GET().build();
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			JsonNode answer = igcServer.objectMapper.readTree(response.body());
			if (response.statusCode() >= 400) {
				throw new GenericException(answer.path(0).path("message").asText(response.body()));
			}
			return answer;
		} catch (GenericException e) {
			throw e;
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : null;
	}

	private static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
