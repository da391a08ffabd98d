/*
 * Loads an uploaded CSV into a database table through action 25 of ColumnTypes. The test opens a
 * separate H2 memory database as the target and, with saveContent, registers it as a pool item
 * with its SALES table as a child table item. It then puts the file bytes into igclimp under a
 * token, as an upload would. The action reads the file by that token, inserts its two rows, fills
 * load_name with the load name it reports, and records the load in igcfh. An unknown token is
 * expected to return 400.
 */
package com.quatalor.action.data.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.IndexInfo;
import com.quatalor.rpc.igcServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 25: an uploaded CSV file loaded into a table of a data source and recorded in igcfh. */
class ColumnTypesTest {

	@TempDir
	Path home;

	@Test
	void loadsAnUploadedSheetIntoTheTable() throws Exception {
		igcServer server = TestServer.installed(home, "sheetload");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		String url = "jdbc:h2:mem:sheettarget;DB_CLOSE_DELAY=-1";
		Connection target = DriverManager.getConnection(url);
		// Every column is VARCHAR, so the values are compared as text; load_name is the column
		// that the table item's file_field names.
		target.createStatement().execute("CREATE TABLE SALES (region VARCHAR(20), amount VARCHAR(20), load_name VARCHAR(30))");
		ColumnTypes handler = new ColumnTypes(server, session, "127.0.0.1", new ActionRequest(), false, null, false);
		// The source URL names the same memory database as target; it stays alive across
		// connections because of DB_CLOSE_DELAY=-1 and because target stays open until the end.
		ConfigSource source = igcServer.objectMapper.readValue("{\"dbtype\":\"h2\",\"driver\":\"org.h2.Driver\",\"url\":\"" + url + "\"}", ConfigSource.class);
		// dbpool links the table item to the pool item saved first, under uid 0d0d0d0d-00000001.
		IndexInfo table = igcServer.objectMapper.readValue("{\"file_field\":\"load_name\",\"dbpool\":\"0d0d0d0d-00000001\"}", IndexInfo.class);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			handler.saveContent(conn, session, "0d0d0d0d-00000001", null, MetadataObject.getTypeCode("Pool"), "target", null, source, null, 0, false,
					session.internalId, session.internalId, false, 0);
			handler.saveContent(conn, session, "0d0d0d0d-00000002", "0d0d0d0d-00000001", MetadataObject.getTypeCode("Table"), "SALES", null, table, null, 0,
					false, session.internalId, session.internalId, false, 0);
			PreparedStatement ps = conn.prepareStatement("INSERT INTO igclimp (iuid, luid, lname, fext, file_bin) VALUES (?, 'tok1', 'sales.csv', 'csv', ?)");
			ps.setString(1, session.internalId);
			// The bytes start with a UTF-8 byte order mark, then the header region;amount and two
			// data rows, so the expected nrows is 2 and the separator param is a semicolon.
			ps.setBytes(2, "\uFEFFregion;amount\nNorth;12\nSouth;7\n".getBytes(StandardCharsets.UTF_8));
			ps.executeUpdate();
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		ActionRequest request = new ActionRequest();
		request.action = 25;
		request.params = new HashMap<>(Map.of("token", "tok1", "uid", "0d0d0d0d-00000002", "separator", ";"));
		ActionResult result = new ColumnTypes(server, session, "127.0.0.1", request, false, null, false).execute();
		// nrows is compared as a Long, so 2L is needed; an Integer 2 would not be equal to it.
		assertEquals(2L, ((Map<?, ?>) result.data).get("nrows"));
		ResultSet rows = target.createStatement().executeQuery("SELECT region, amount, load_name FROM SALES ORDER BY region");
		rows.next();
		// Sorting by region puts North first; its load_name must equal the uname the action
		// returned.
		assertEquals("North/12/" + ((Map<?, ?>) result.data).get("uname"), rows.getString(1) + "/" + rows.getString(2) + "/" + rows.getString(3));
		conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (ResultSet fh = conn.createStatement().executeQuery("SELECT tuid, fname, nrows FROM igcfh")) {
			fh.next();
			assertEquals("0d0d0d0d-00000002/sales.csv/2", fh.getString(1) + "/" + fh.getString(2) + "/" + fh.getLong(3));
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
		request.params.put("token", "missing");
		assertEquals("400", new ColumnTypes(server, session, "127.0.0.1", request, false, null, false).execute().errorCode);
		target.close();
	}
}
