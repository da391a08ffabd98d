package com.quatalor.query.execution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatalor.TestServer;
import com.quatalor.action.content.ExportMiscAction;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ResultRow;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Action 18, option run: the query of a report sheet is built from its data set (two tables
 * joined by a saved relation), its fields, filter, aggregate and sort, and run on H2.
 */
class DataLoaderTest {

	@TempDir
	Path home;

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static ActionRequest run(Object sheet) {
		ActionRequest request = new ActionRequest();
		request.actionType = 18;
		request.params.put("option", "run");
		request.params.put("uid", "sales");
		request.report = map("sheets", List.of(sheet));
		return request;
	}

	@Test
	void runsTheSheetQueryOverTwoJoinedTables() throws Exception {
		igcServer server = TestServer.start(home, "olaprun");
		TestServer.install(server, "Adm1n@Pwd!");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		DataLoader loader = new DataLoader(server, session, "127.0.0.1", null, false, null, false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE QT_CUSTOMERS (ID INT, REGION VARCHAR(10))");
			st.execute("INSERT INTO QT_CUSTOMERS VALUES (1, 'East'), (2, 'West')");
			st.execute("CREATE TABLE QT_ORDERS (ID INT, CUSTOMER_ID INT, AMOUNT INT)");
			st.execute("INSERT INTO QT_ORDERS VALUES (1, 1, 10), (2, 1, 20), (3, 2, 5), (4, 2, 7), (5, 1, 3)");
			loader.saveContent(conn, session, "ds", null, 40, "Sales", null, map(), null, 0, false, null, null, false, 0);
			loader.saveContent(conn, session, "t-ord", "ds", 5, "Orders", null, map("uid", "t-ord", "name", "QT_ORDERS"), null, 0, false, null, null, false, 0);
			loader.saveContent(conn, session, "t-cus", "ds", 5, "Customers", null, map("uid", "t-cus", "name", "QT_CUSTOMERS"), null, 0, false, null, null, false, 0);
			loader.saveContent(conn, session, "c-region", "t-cus", 11, "Region", null, map("key", "REGION"), null, 0, false, null, null, false, 0);
			loader.saveContent(conn, session, "c-amount", "t-ord", 11, "Amount", null, map("key", "AMOUNT"), null, 0, false, null, null, false, 0);
			Object amount = map("uid", "c-amount", "key", "AMOUNT", "tableid", "t-ord", "columnlabel", "amount");
			loader.saveContent(conn, session, "m-total", "t-ord", 11, "Total", null,
					map("meta_type", "aggregate", "aggregate", "SUM([amount])", "fallbacks", List.of(amount)), null, 0, false, null, null, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		ActionRequest relation = new ActionRequest();
		relation.params.put("option", "save");
		relation.params.put("model", "ds");
		relation.items = List.of(Map.of("fr_table", "t-ord", "fr_field", "CUSTOMER_ID", "to_table", "t-cus", "to_field", "ID", "cardinal", "n:1"));
		new ExportMiscAction(server, session, "127.0.0.1", relation, false, null, false).execute();

		Object filter = map("kind", 1, "op", "GT", "fields", List.of(map("objectid", "c-amount", "label", "amount")),
				"elements", List.of(map("value", "4")));
		Object sheet = map("name", "Sales", "source", map("objectid", "ds"), "sortkey", "region", "filter", filter,
				"dimensions", List.of(map("objectid", "c-region", "label", "region")),
				"measures", List.of(map("objectid", "m-total", "label", "total")));
		ActionResult result = new DataLoader(server, session, "127.0.0.1", run(sheet), false, null, false).execute();
		@SuppressWarnings("unchecked")
		List<ResultRow> rows = (List<ResultRow>) result.data;
		assertEquals(2, rows.size());
		assertArrayEquals(new String[] { "East", "30" }, rows.get(0).rawValues);
		assertArrayEquals(new String[] { "West", "12" }, rows.get(1).rawValues);

		Object unknown = map("name", "Sales", "source", map("objectid", "ds"),
				"dimensions", List.of(map("objectid", "c-nothing", "label", "nothing")));
		assertThrows(GenericException.class, () -> new DataLoader(server, session, "127.0.0.1", run(unknown), false, null, false).execute());
	}
}
