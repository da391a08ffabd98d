/*
 * Runs the content write (31) and delete (7) actions of ExportDataAction against a freshly
 * installed server with the admin logged in. Each test gets its own temporary home and a distinct
 * in-memory base repository. write builds the JSON body a client would send and goes through
 * execute, delete calls deleteContent directly with a one-item list, and count reads the resulting
 * rows back from igcms and igctrashbin.
 */
package com.quatalor.action.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Actions 7 (deletecontent) and 31 (writecontent). */
class ExportDataActionTest {

	@TempDir
	Path home;

	private igcServer server;
	private UserSession admin;

	@BeforeEach
	void start() throws Exception {
		// System.nanoTime gives each test its own H2 memory database name; with DB_CLOSE_DELAY=-1
		// a reused name would still hold the previous test's rows.
		server = TestServer.installed(home, "exportdata" + System.nanoTime());
		admin = TestServer.login(server, "Adm1n@Pwd!");
	}

	/** the request as the client sends it: the item as the content of a Folder, a type without content class of its own */
	private ActionResult write(String uid, String pid, int type, String name) throws Exception {
		// Map.of is immutable and rejects null values, so uid and pid, which are null for a new or
		// top-level item, go into a HashMap copy.
		Map<String, Object> item = new HashMap<>(Map.of("type", type, "name", name));
		item.put("uid", uid);
		item.put("pid", pid);
		String body = igcServer.objectMapper.writeValueAsString(Map.of("action", 31, "meta_type", "Folder", "content", item));
		return new ExportDataAction(server, admin, "127.0.0.1", new ActionRequest(body, null), false, null, false).execute();
	}

	private ActionResult delete(String uid) {
		ActionRequest request = new ActionRequest();
		Map<String, String> item = new HashMap<>();
		item.put("uid", uid);
		request.items = List.of(item);
		// Calling deleteContent directly skips execute, so the request needs only items, each a
		// map holding the uid to delete.
		return new ExportDataAction(server, admin, "127.0.0.1", request, false, null, false).deleteContent();
	}

	private int count(String sql) throws Exception {
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
			// COUNT(*) always returns exactly one row, so the result of next is not checked.
			rs.next();
			return rs.getInt(1);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn);
		}
	}

	@Test
	void writesANewItemThenRenamesIt() throws Exception {
		MetadataObject folder = (MetadataObject) write(null, null, 1, "Sales").data;
		// Passing the uid from the first write turns this write into an update of the same item,
		// expected to keep its uid and reach revision 2.
		MetadataObject renamed = (MetadataObject) write(folder.itemUid, null, 1, "Sales 2024").data;
		assertEquals(folder.itemUid, renamed.itemUid);
		assertEquals("Sales 2024", renamed.name);
		assertEquals(2, renamed.revision);
		// a write without content is refused
		assertEquals("321", new ExportDataAction(server, admin, "127.0.0.1", new ActionRequest(), false, null, false).execute().errorCode);
	}

	@Test
	void deleteMovesTheItemAndItsSubtreeToTheTrashBin() throws Exception {
		MetadataObject folder = (MetadataObject) write(null, null, 1, "Sales").data;
		write(null, folder.itemUid, 12, "Q1");
		write(null, null, 1, "Finance");

		assertNull(delete(folder.itemUid).errorCode);
		// Of the three names only Finance stays in igcms: Sales and its child Q1 both leave, which
		// is why the trash bin holds two rows under the admin's internal id.
		assertEquals(1, count("SELECT COUNT(*) FROM igcms WHERE cname IN ('Sales', 'Q1', 'Finance')"));
		assertEquals(2, count("SELECT COUNT(*) FROM igctrashbin WHERE sid='" + admin.internalId + "'"));
		// an item that is gone is not found
		assertEquals("321", delete(folder.itemUid).errorCode);
	}
}
