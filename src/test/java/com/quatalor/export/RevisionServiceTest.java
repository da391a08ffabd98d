/*
 * Saves the same folder twice under one uid to make two revisions. It then drives RevisionService
 * through updatedesc, get, setrevision and clear_rev, and finally loads the stored object to see
 * which revision's content is current. Each call builds a new request on the same uid and type,
 * varying only the option and the revision.
 */
package com.quatalor.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Revisions (action 72): each save is a revision; listed, described, restored and cleared. */
class RevisionServiceTest {

	@TempDir
	Path home;

	private igcServer server;
	private UserSession session;

	/**
	 * The description goes into every request, and the test checks it only after updatedesc on
	 * revision 1.
	 */
	private RevisionService handler(String option, String revision) {
		ActionRequest request = new ActionRequest();
		request.action = 72;
		request.body = new HashMap<>();
		request.body.put("option", option);
		request.body.put("description", "first draft");
		request.params.put("uid", "0c0c0c0c-00000003");
		request.params.put("revision", revision);
		request.params.put("type", "Folder");
		return new RevisionService(server, session, "127.0.0.1", request, false, null, false);
	}

	private ActionResult run(String option, String revision) throws Exception {
		return handler(option, revision).execute();
	}

	@Test
	void listRestoreAndClear() throws Exception {
		server = TestServer.installed(home, "revision");
		session = TestServer.login(server, "Adm1n@Pwd!");
		RevisionService store = handler(null, null);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// Two saves of the same uid with content named one and then two give the item its two
			// revisions.
			for (String text : new String[] { "one", "two" })
				store.saveContent(conn, session, "0c0c0c0c-00000003", null, MetadataObject.TYPE_FOLDER, "Plans", null,
						Map.of("name", text), null, 0, true, session.internalId, session.internalId, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}

		run("updatedesc", "1");
		MetadataObject item = (MetadataObject) run("get", null).data;
		assertEquals(2, item.revisions.size());
		// The description set for revision 1 sits at index 1 of the revisions list.
		assertEquals("first draft", item.revisions.get(1).description);
		// After setrevision 1 the first revision is current. That is why clear_rev 1 fails with
		// 900 while clear_rev 2 removes the other one, leaving revision 1 alone.
		run("setrevision", "1");
		assertEquals("900", run("setrevision", "7").errorCode, "no such revision");
		assertEquals("900", run("clear_rev", "1").errorCode, "the current revision stays");
		run("clear_rev", "2");
		item = (MetadataObject) run("get", null).data;
		assertEquals(1, item.revision);
		assertEquals(1, item.revisions.size());
		conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// The loaded object's name is one, so the content of the restored first revision is
			// what loadObject now returns.
			assertEquals("one", ((ConnectionSettings) store.loadObject(conn, session, item, 3)).name);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
	}
}
