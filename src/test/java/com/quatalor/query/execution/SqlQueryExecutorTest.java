/*
 * Checks that SqlQueryExecutor runs a parameterised SQL query on a data source item and pages its
 * rows. A separate in-memory H2 database is filled with three orders, and its connection settings
 * are saved as a type 9 item. Each run names that item by pool_uid in a request body serialised to
 * JSON, the way a client sends it.
 */
package com.quatalor.query.execution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.QueryResult;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 58: a plain SQL query with a parameter runs on a data source of the repository. */
class SqlQueryExecutorTest {

	@TempDir
	Path home;

	/** the request as the client sends it: the paging and the SQL with its parameters as the body's payload */
	private static ActionResult run(igcServer server, UserSession session, int offset, String sql, Object... params) throws Exception {
		// A positive offset turns on paging, with limit 1 and fetchmode 2. Offset 0 sends both as
		// 0.
		Map<String, Object> payload = Map.of("offset", offset, "limit", offset > 0 ? 1 : 0, "fetchmode", offset > 0 ? 2 : 0,
				"pool_uid", "0a0a0a0a-00000009", "execute_sql", Map.of("sql", sql, "params", List.of(params)));
		// The body is serialised with the server's objectMapper and handed as text to the
		// ActionRequest constructor, as a client call would arrive.
		String body = igcServer.objectMapper.writeValueAsString(Map.of("actionType", 58, "payload", payload));
		ActionRequest request = new ActionRequest(body, null);
		return new SqlQueryExecutor(server, session, "127.0.0.1", request, null, null, null, false, 0, null, false).execute();
	}

	@Test
	void runsAQueryWithParametersOnADataSource() throws Exception {
		igcServer server = TestServer.installed(home, "sqlexec");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the data source can reach it later by the same URL.
		try (Connection data = DriverManager.getConnection("jdbc:h2:mem:sales58;DB_CLOSE_DELAY=-1");
				Statement st = data.createStatement()) {
			st.execute("CREATE TABLE orders (id INT, region VARCHAR(10), amount INT)");
			st.execute("INSERT INTO orders VALUES (1, 'north', 10), (2, 'south', 20), (3, 'north', 30)");
		}
		// The settings are converted from a map into a ConfigSource and saved under the uid that
		// the run requests send as pool_uid.
		ConfigSource source = igcServer.objectMapper.convertValue(Map.of("dbtype", "h2", "driver", "org.h2.Driver",
				"url", "jdbc:h2:mem:sales58;DB_CLOSE_DELAY=-1", "userid", "sa", "password", ""), ConfigSource.class);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			new SqlQueryExecutor(server, session, "", null, null, null, null, false, 0, null, false).saveContent(conn, session,
					"0a0a0a0a-00000009", null, 9, "Sales", null, source, null, 0, false, null, null, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}

		// "north" binds to the ?, which selects ids 1 and 3. H2 reports the unquoted column name
		// in upper case.
		ActionResult result = run(server, session, 0, "SELECT id, amount FROM orders WHERE region=? ORDER BY id", "north");
		QueryResult rows = (QueryResult) result.result;
		assertEquals(2, rows.count);
		assertEquals("AMOUNT", rows.headers.get(1).name);
		assertArrayEquals(new String[] { "1", "10" }, rows.rows.get(0));
		assertArrayEquals(new String[] { "3", "30" }, rows.rows.get(1));

		// Offset 1 with limit 1 over ids 1, 2, 3 skips the first row and returns only id 2.
		QueryResult page = (QueryResult) run(server, session, 1, "SELECT id FROM orders ORDER BY id").result;
		assertArrayEquals(new String[] { "2" }, page.rows.get(0));
		assertEquals(1, page.rows.size());

		// A column the table lacks comes back as errorCode 400 in the result rather than as an
		// exception.
		ActionResult wrong = run(server, session, 0, "SELECT price FROM orders");
		assertEquals("400", wrong.errorCode);
	}
}
