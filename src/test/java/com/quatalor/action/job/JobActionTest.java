/*
 * Imports a meta export file through the migration job, then migrates the three items selected
 * from it, on an installed server with the admin logged in. row writes each item in the file's
 * format: a META line with the item's path, followed by a comma-separated record whose name and
 * body are Base64. The listing is expected to show Finance first, and the migration is expected to
 * make Finance a top folder with Budget under it and Plans under Budget.
 */
package com.quatalor.action.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.migration.item.MigrationItem;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migration job (dispatcher action 77): a meta export file is listed, then its selected domain becomes a top folder. */
class JobActionTest {

	@TempDir
	Path home;

	@Test
	void importsThenMigratesTheSelectedItem() throws Exception {
		igcServer server = TestServer.installed(home, "jobaction");
		UserSession admin = TestServer.login(server, "Adm1n@Pwd!");
		String uid = "0b0b0b0b-00000002", budget = "0b0b0b0b-00000003", plans = "0b0b0b0b-00000004";
		// The file is written at the home root, and the list below names it export.meta as both
		// uid and filename; each node value chains NODE with the uids from the top item down,
		// separated by @.
		Files.write(home.resolve("export.meta"), ("##VER 2.0|\n" + row("/Finance", uid, 0, "Finance", "NODE@" + uid)
				+ row("/Finance/Budget", budget, 1, "Budget", "NODE@" + uid + "@" + budget)
				+ row("/Finance/Budget/Plans", plans, 1, "Plans", "NODE@" + uid + "@" + budget + "@" + plans))
				.getBytes(StandardCharsets.UTF_8));
		List<Map<String, String>> files = List.of(Map.of("uid", "export.meta", "filename", "export.meta"));

		ActionRequest request = new ActionRequest();
		request.formData = new HashMap<>(Map.of("option", "migrate_import", "items", files));
		@SuppressWarnings("unchecked")
		List<MigrationItem> items = (List<MigrationItem>) new JobAction(server, admin, "127.0.0.1", request, false, null, false)
				.execute().items;
		assertEquals("Finance", items.get(0).name);

		// The same request is reused with option execute_migrate, and selections holds all three
		// uids, so each item is migrated.
		request.formData = new HashMap<>(Map.of("option", "execute_migrate", "files", files, "selections", List.of(uid, budget, plans)));
		new JobAction(server, admin, "127.0.0.1", request, false, null, false).execute();
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
				ResultSet rs = conn.createStatement().executeQuery("SELECT cname, mctype FROM igcms WHERE iuid='" + uid + "'")) {
			rs.next();
			assertEquals("Finance", rs.getString(1));
			assertEquals(1, rs.getInt(2));
		}
		// each folder lands under its parent (igcms.pid)
		assertEquals(uid, TestServer.value(server, "SELECT pid FROM igcms WHERE iuid='" + budget + "'"));
		assertEquals(budget, TestServer.value(server, "SELECT pid FROM igcms WHERE iuid='" + plans + "'"));
	}

	private static String row(String path, String uid, int type, String name, String node) {
		Base64.Encoder base64 = Base64.getEncoder();
		// Worked example: for Finance the record reads uid,uid,0,0, then Base64 of Finance, then
		// 0, Base64 of <folder/>, 1, NODE@uid, two empty fields, 1 and the closing bar.
		return "## META : " + path + "|\n" + uid + "," + uid + "," + type + ",0," + base64.encodeToString(name.getBytes(StandardCharsets.UTF_8))
				+ ",0," + base64.encodeToString("<folder/>".getBytes(StandardCharsets.UTF_8)) + ",1," + node + ",,,1,|\n";
	}
}
