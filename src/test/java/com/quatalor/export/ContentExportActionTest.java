/*
 * Drives ContentExportAction against an installed test server. Four content records are saved
 * directly through saveContent. Exports are then run for an item, its folder, both together, the
 * security tree and the features tree, and the written file is read back to check which entry
 * names it holds. Security export without output set to file must fail with 900. The root without
 * options returns the workspace tree itself as a MetadataObject.
 */
package com.quatalor.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Content export (action 5): items, security and features written to a file the user downloads. */
class ContentExportActionTest {

	@TempDir
	Path home;

	private igcServer server;
	private UserSession session;

	/**
	 * The address doubles as the item's uid, and items holds just that item, so a case needing
	 * several items replaces requestContext.items afterwards, as the both case does. A null
	 * options map is passed through unchanged.
	 */
	private ContentExportAction handler(String address, Map<String, String> options) {
		ActionRequest request = new ActionRequest();
		request.action = 5;
		request.item = Map.of("address", address, "uid", address);
		request.items = List.of(request.item);
		request.options = options;
		return new ContentExportAction(server, session, "127.0.0.1", request, false, null, false);
	}

	/** the entries of the file the export wrote under the key, by their name */
	private List<String> exported(ActionResult result, String key) throws Exception {
		// The result data is a map whose luid names the file inside the export folder. The file is
		// read as JSON, get(key) picks the array for one section, and each element's name is
		// collected in file order, so the assertions also check order. An element without a name
		// contributes an empty string.
		String luid = ((Map<?, ?>) result.data).get("luid").toString();
		List<String> names = new ArrayList<>();
		for (JsonNode entry : igcServer.objectMapper.readTree(new File(server.paths.getExportFolder() + luid)).get(key))
			names.add(entry.path("name").asText());
		return names;
	}

	@Test
	void exportsItemsSecurityAndFeatures() throws Exception {
		server = TestServer.installed(home, "cexport");
		server.createTemporary();
		session = TestServer.login(server, "Adm1n@Pwd!");
		ContentExportAction store = handler("/", null);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// The uids are fixed so later requests can address these records. Budget's parent uid
			// is Plans, which puts Budget inside the Plans folder.
			store.saveContent(conn, session, "0c0c0c0c-00000005", null, MetadataObject.TYPE_FOLDER, "Plans", null,
					Map.of("name", "Plans"), null, 0, true, session.internalId, session.internalId, false, 0);
			store.saveContent(conn, session, "0c0c0c0c-00000006", "0c0c0c0c-00000005", MetadataObject.TYPE_FOLDER, "Budget", null,
					Map.of("name", "Budget"), null, 0, true, session.internalId, session.internalId, false, 0);
			// the features of the admins' duty, in the tenant's features folder
			store.saveContent(conn, session, "0c0c0c0c-00000007", null, MetadataObject.TYPE_FOLDER, "features", null,
					Map.of("name", "features"), null, 7, true, session.internalId, session.internalId, false, 0);
			store.saveContent(conn, session, "0c0c0c0c-00000008", "0c0c0c0c-00000007", MetadataObject.TYPE_FEATURE,
					UserSession.SYSTEM_ADMIN_DUTY, null, Map.of("entries", List.of()), null, 7, true, session.internalId, session.internalId, false, 0);
		} finally {
			// Released in finally so the pooled connection goes back even if a save throws.
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}

		// A mutable HashMap, because the test later adds opt_sec_users to this same map and
		// removes output from it.
		Map<String, String> options = new HashMap<>(Map.of("output", "file", "opt_security", "T"));
		// the item comes after the folder it stands in; the folder brings its items
		assertEquals(List.of("Plans", "Budget"), exported(handler("0c0c0c0c-00000006", options).execute(), "export_meta"));
		assertEquals(List.of("Plans", "Budget"), exported(handler("0c0c0c0c-00000005", options).execute(), "export_meta"));
		// the folder and its item both requested: each is written once
		ContentExportAction both = handler("0c0c0c0c-00000005", Map.of("output", "file"));
		// Replacing items after construction makes one request name both Plans and Budget, and the
		// expected list still has each name once.
		both.requestContext.items = List.of(Map.of("uid", "0c0c0c0c-00000005"), Map.of("uid", "0c0c0c0c-00000006"));
		assertEquals(List.of("Plans", "Budget"), exported(both.execute(), "export_meta"));

		// opt_sec_users is added on top of opt_security, and the security export must then include
		// an entry named admin.
		options.put("opt_sec_users", "T");
		assertTrue(exported(handler("/security", options).execute(), "export_security").contains("admin"));
		assertEquals(List.of("features", UserSession.SYSTEM_ADMIN_DUTY), exported(handler("/features", options).execute(), "export_features"));

		// With output removed, the very same options no longer write a file and fail with 900.
		options.remove("output");
		assertEquals("900", handler("/security", options).execute().errorCode, "only to a file");

		// the root without options lists the workspaces
		ActionResult root = handler("/", null).execute();
		// With null options the root request returns the workspace tree as data instead of a file
		// luid, so Plans appears among its children.
		assertEquals(null, root.errorCode);
		assertTrue(((MetadataObject) root.data).children.stream().anyMatch(m -> "Plans".equals(m.name)));
	}
}
