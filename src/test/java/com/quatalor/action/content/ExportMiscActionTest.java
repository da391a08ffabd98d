/*
 * Drives action 59 of ExportMiscAction end to end. A model item is first stored through
 * saveContent, then one join between two of its tables is saved and listed back. The test checks
 * that a session lacking write access gets 250, that the list is empty before the save, and that
 * afterwards the join comes back with the model's uid as to_model while both table names land in
 * igctablejoin. Listing an unknown model uid is expected to return 320.
 */
package com.quatalor.action.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action 59: a model's relations are saved into igcjoins / igctablejoin and listed back. */
class ExportMiscActionTest {

	@TempDir
	Path home;

	private static ActionRequest request(String option, String model) {
		ActionRequest request = new ActionRequest();
		request.actionType = 59;
		// params is filled without being assigned, so a new ActionRequest must already hold a map;
		// option picks save or list, and model carries the model's uid.
		request.params.put("option", option);
		request.params.put("model", model);
		return request;
	}

	@Test
	void savesAndListsRelationsOfAModel() throws Exception {
		igcServer server = TestServer.installed(home, "relation");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// Stores the model item 0a0a0a0a-00000006 directly, so the save and list requests
			// below have a model to look up by that uid.
			new ExportMiscAction(server, session, "127.0.0.1", null, false, null, false).saveContent(conn, session,
					"0a0a0a0a-00000006", null, 6, "Sales model", null, new ConnectionSettings(), null, 0, false, null, null, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}

		ActionRequest save = request("save", "0a0a0a0a-00000006");
		Map<String, String> join = new HashMap<>();
		join.put("fr_table", "orders");
		join.put("fr_field", "customer_id");
		join.put("to_table", "customers");
		join.put("to_field", "id");
		join.put("cardinal", "n:1");
		save.items = List.of(join);
		// a user without write access can't save the relations
		UserSession reader = new UserSession(server, null, "", new ActionRequest(), null, false);
		reader.mtsCode = session.getMtsCode();
		reader.internalId = "0a0a0a0a-0000aaaa";
		assertEquals("250", new ExportMiscAction(server, reader, "127.0.0.1", save, false, null, false).execute().errorCode);
		assertEquals(0, ((List<?>) new ExportMiscAction(server, session, "127.0.0.1", request("list", "0a0a0a0a-00000006"), false, null, false)
				.execute().data).size());
		new ExportMiscAction(server, session, "127.0.0.1", save, false, null, false).execute();

		ActionResult listed = new ExportMiscAction(server, session, "127.0.0.1", request("list", "0a0a0a0a-00000006"), false, null, false).execute();
		@SuppressWarnings("unchecked")
		List<Map<String, String>> joins = (List<Map<String, String>>) listed.data;
		assertEquals(1, joins.size());
		assertEquals("customers", joins.get(0).get("to_table"));
		assertEquals("0a0a0a0a-00000006", joins.get(0).get("to_model"));
		conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		// ORDER BY returns the two table rows alphabetically, customers before orders, whichever
		// end of the join was stored first.
		try (ResultSet rs = conn.createStatement().executeQuery("SELECT table_id FROM igctablejoin ORDER BY table_id")) {
			rs.next();
			assertEquals("customers", rs.getString(1));
			rs.next();
			assertEquals("orders", rs.getString(1));
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}

		ActionResult unknown = new ExportMiscAction(server, session, "127.0.0.1", request("list", "0a0a0a0a-0000ffff"), false, null, false).execute();
		assertEquals("320", unknown.errorCode);
	}
}
