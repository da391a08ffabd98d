/*
 * Checks that importing an exported meta file lists each record against the repository's items.
 * One item is saved first through a RequestHandler on the base connection. A two-section file is
 * then written in the temporary home and handed to MigrationService by file name through the
 * request's form data. The same service and request run three times, with only the items entry
 * replaced, to cover a matched and an unmatched record, a record broken across lines, and a file
 * that does not exist.
 */
package com.quatalor.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.migration.item.MigrationItem;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.rpc.igcServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migration job: an exported meta file is read and each item is matched against the repository. */
class MigrationServiceTest {

	@TempDir
	Path home;

	/**
	 * Builds one record line that ends in "|" and a newline. The name goes in Base64 of its UTF-8
	 * bytes, and the uid fills both leading fields.
	 */
	private static String row(String uid, String name, String node) {
		String cname = Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
		// iuid, pid, mctype, seq, cname, mdate, content, pstatus, node, description, memo, revise, as igcServer.writeMetaRow writes it
		return uid + "," + uid + ",1,0," + cname + ",0,,1," + node + ",,,1,|\n";
	}

	@Test
	void importListsExistingItemsAsConflicts() throws Exception {
		igcServer server = TestServer.installed(home, "migration");
		ActionRequest request = new ActionRequest();
		request.mts = "0122483f-0155fb46";
		UserSession session = new UserSession(server, null, "", request, null, false);
		session.markPrivileged();
		RequestHandler itemStore = new RequestHandler(server, session, "", request, false, null, false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		// Only the Sales item is saved, under the uid its record in the file carries, so one
		// record finds a match and the Finance record does not.
		try {
			itemStore.saveContent(conn, session, "0a0a0a0a-00000001", null, 1, "Sales", null, new ConnectionSettings(),
					null, 0, false, null, null, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		// After the "##VER 2.0|" header, each "## META : /path|" line opens a section that holds
		// one record.
		Files.write(home.resolve("export.meta"), ("##VER 2.0|\n## META : /Sales|\n"
				+ row("0a0a0a0a-00000001", "Sales", "NODE@0a0a0a0a-00000001")
				+ "## META : /Finance|\n"
				+ row("0b0b0b0b-00000002", "Finance", "NODE@0b0b0b0b-00000002")).getBytes(StandardCharsets.UTF_8));

		// init gives the service the server, handler and session. setRequest then gives it the
		// request whose option selects the import and whose items name the file inside the home
		// folder.
		MigrationService service = new MigrationService();
		service.init(server, itemStore, session);
		ActionRequest migrate = new ActionRequest();
		migrate.formData = new HashMap<>();
		migrate.formData.put("option", "migrate_import");
		migrate.formData.put("items", List.of(Map.of("uid", "export.meta", "filename", "export.meta")));
		service.setRequest(migrate);
		@SuppressWarnings("unchecked")
		List<MigrationItem> items = (List<MigrationItem>) service.execute().items;

		// Records come back in file order: Sales, already in the repository, as a conflict, and
		// Finance, whose uid was never saved, as failed.
		assertEquals(2, items.size());
		assertEquals("Sales", items.get(0).name);
		assertEquals(MigrationItem.STATUS_CONFLICT, items.get(0).status);
		assertEquals(MigrationItem.STATUS_FAILED, items.get(1).status);

		// a record over two lines is read whole
		String record = row("0a0a0a0a-00000001", "Sales", "NODE@0a0a0a0a-00000001");
		// The break falls after twenty characters, inside the second uid field, so the two lines
		// must be joined before the fields are split.
		Files.write(home.resolve("split.meta"), ("##VER 2.0|\n## META : /Sales|\n" + record.substring(0, 20) + "\n" + record.substring(20))
				.getBytes(StandardCharsets.UTF_8));
		// Replacing the items in formData is enough here, because the request set on the service
		// earlier is this same object and the next execute reads the new file.
		migrate.formData.put("items", List.of(Map.of("uid", "split.meta", "filename", "split.meta")));
		@SuppressWarnings("unchecked")
		List<MigrationItem> split = (List<MigrationItem>) service.execute().items;
		assertEquals(1, split.size());
		assertEquals("Sales", split.get(0).name);

		// A file name with no file behind it raises GenericException rather than giving an empty
		// list.
		migrate.formData.put("items", List.of(Map.of("uid", "missing.meta", "filename", "missing.meta")));
		assertThrows(GenericException.class, service::execute);
	}
}
