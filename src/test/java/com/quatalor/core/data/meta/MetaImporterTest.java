/*
 * Imports a metadata content file through action 64 with option imp_load into the session's tenant
 * on an installed server. The file holds two folder items, the second a child of the first through
 * its pid, and its content contains a ${owner} placeholder. The request supplies "finance" as the
 * value for that placeholder. The child is then found by its path and its loaded object must carry
 * the substituted name. Running the same handler again with a file that does not exist must give
 * "900".
 */
package com.quatalor.core.data.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.rpc.igcServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The import of a metadata content file (action 64, option imp_load) into the session's tenant. */
class MetaImporterTest {

	@TempDir
	Path home;

	@Test
	void importsTheItemsOfTheFile() throws Exception {
		igcServer server = TestServer.installed(home, "metaimport");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		// The file is written under install/sample_meta in the home, where imp_load is expected to
		// find it by the bare name "plans.xml".
		Files.createDirectories(home.resolve("install/sample_meta"));
		Files.write(home.resolve("install/sample_meta/plans.xml"), ("<metadata>"
				+ "<item uid=\"0d0d0d0d-00000001\" type=\"Folder\" name=\"Plans\"/>"
				+ "<item uid=\"0d0d0d0d-00000002\" pid=\"0d0d0d0d-00000001\" type=\"Folder\" name=\"2027\">"
				+ "<content>{\"name\": \"${owner}\"}</content></item></metadata>").getBytes(StandardCharsets.UTF_8));
		ActionRequest request = new ActionRequest();
		request.action = 64;
		request.params.put("option", "imp_load");
		request.params.put("file", "plans.xml");
		request.values = new HashMap<>();
		// The "owner" entry in request.values supplies the text that replaces ${owner} in the item
		// content.
		request.values.put("owner", "finance");
		MetaImporter handler = new MetaImporter(server, session, "127.0.0.1", request, false, null, false);
		assertNull(handler.execute().errorCode);

		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// The path /Plans/2027 follows the pid link from the child to its parent, so it must
			// find the child's uid.
			MetadataObject item = handler.findMetadata(conn, session, "/Plans/2027", -1);
			assertEquals("0d0d0d0d-00000002", item.itemUid);
			// The content loaded as a ConnectionSettings must have "finance" as its name, which
			// shows the placeholder was replaced.
			assertEquals("finance", ((ConnectionSettings) handler.loadObject(conn, session, item, 3)).name);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
		// The handler keeps a reference to the request, so changing the file parameter and calling
		// execute again is a new import of a missing file.
		request.params.put("file", "missing.xml");
		assertEquals("900", handler.execute().errorCode);
	}
}
