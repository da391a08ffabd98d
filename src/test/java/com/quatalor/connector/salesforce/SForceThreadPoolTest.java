/*
 * Runs two tests against a stub Salesforce server started once for the class, with an Account
 * object holding three records and a Contact object. The first test checks that a wrong password
 * is refused and that, given a map that already holds Contact, the object reader adds only Account
 * with its fields in order. The second starts a test server and copies the Account records into an
 * in-memory H2 target, then checks the row count, the revenue sum and the latest date in
 * SF_ACCOUNT.
 */
package com.quatalor.connector.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.TableDef;
import com.quatalor.rpc.igcServer;
import com.quatalor.stubs.SalesforceServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Salesforce source: the login, its objects read as tables, and their records copied into a target database. */
class SForceThreadPoolTest {

	@TempDir
	static Path home;
	static SalesforceServer sf;

	@BeforeAll
	static void start() throws Exception {
		sf = new SalesforceServer(0, "ops@acme.example", "pw+token", 2);
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("Id", "id");
		fields.put("Name", "string");
		fields.put("Revenue", "double");
		fields.put("Opened", "datetime");
		sf.createObject("Account", fields);
		sf.createObject("Contact", Map.of("Email", "string"));
		for (int i = 1; i <= 3; i++)
			sf.addRecord("Account", "001-" + i, "Acme " + i, 1000.5 * i, Timestamp.valueOf("2024-03-0" + i + " 10:00:00"));
	}

	@AfterAll
	static void stop() {
		sf.stop();
	}

	private static ConfigSource source(String password) throws Exception {
		// The source is read from JSON with the stub's URL, the user, the given password and an
		// empty sf_endpoint.
		return igcServer.objectMapper.readValue("{\"dbtype\":\"sforce\",\"url\":\"" + sf.getUrl() + "\",\"userid\":\"ops@acme.example\",\"password\":\""
				+ password + "\",\"props\":{\"sf_endpoint\":\"\"}}", ConfigSource.class);
	}

	@Test
	void readsTheObjectsAsTablesAndRefusesAWrongPassword() throws Exception {
		SalesforceConnector connector = new SalesforceConnector();
		assertThrows(GenericException.class, () -> connector.connect(sf.getUrl(), "ops@acme.example", "wrong", null));
		connector.connect(sf.getUrl(), "ops@acme.example", "pw+token", null);
		List<TableDef> items = new ArrayList<>();
		TableDef cached = new TableDef();
		cached.name = "Contact";
		// The map already holds a Contact definition, and the single item expected afterwards is
		// Account, the object missing from that map.
		new SForceThreadPool(null).run(connector, items, Map.of("Contact", cached), connector.getObjectLists());
		assertEquals(1, items.size());
		// The fields must appear in the order given to createObject, each as name:sourceType.
		assertEquals("Id:id Name:string Revenue:double Opened:datetime",
				items.get(0).fields.stream().map(c -> c.name + ":" + c.sourceType).collect(Collectors.joining(" ")));
	}

	@Test
	void transfersTheRecordsIntoTheTargetDatabase() throws Exception {
		igcServer server = TestServer.start(home, "sforce");
		UserSession session = new UserSession(server, null, "", new ActionRequest(), null, false);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, so the
		// transfer's connections and this one see the same data.
		String url = "jdbc:h2:mem:sftarget;DB_CLOSE_DELAY=-1";
		Connection target = DriverManager.getConnection(url);
		ConfigSource into = igcServer.objectMapper.readValue("{\"uid\":\"0e0e0e0e-00000001\",\"dbtype\":\"h2\",\"driver\":\"org.h2.Driver\",\"url\":\"" + url + "\"}",
				ConfigSource.class);
		SalesforceConnector connector = new SalesforceConnector();
		connector.connect(sf.getUrl(), "ops@acme.example", "pw+token", "");
		List<TableDef> items = new ArrayList<>(List.of(connector.describe("Account")));
		// The transfer reads the source from ConfigSource JSON, while the connector above only fed
		// the Account description into items.
		new SForceThreadPool(null).transfer(new RequestHandler(server, session, "", new ActionRequest(), false, null, false), server, session,
				source("pw+token"), into, null, items, new HashMap<>());
		assertEquals(TableDef.STATUS_VALUE_2, items.get(0).status);
		try (ResultSet rs = target.createStatement().executeQuery("SELECT COUNT(*), SUM(Revenue), MAX(Opened) FROM SF_ACCOUNT")) {
			rs.next();
			// The count, sum and latest time are joined with "/" for one comparison; 3 rows,
			// 6003.0 and 2024-03-03 10:00 come from the records added at start.
			assertEquals("3/6003.0/2024-03-03 10:00:00.0", rs.getInt(1) + "/" + rs.getDouble(2) + "/" + rs.getTimestamp(3));
		}
		target.close();
	}
}
