/*
 * Runs DeployAction against a DeployServer stub that serves three items. It exercises the options
 * testconnection, validate, execute and bridge in that order, then a failed login. Plans and Plan
 * 1 are saved locally first so validation has both sides to compare. Each request is built from a
 * JSON body the way a client would send it. The stub is stopped in finally so it shuts down even
 * when an assertion fails.
 */
package com.quatalor.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.rpc.igcServer;
import com.quatalor.stubs.DeployServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deploy (action 62) from another server: its connection tried, its items compared and saved here, one envelope relayed. */
class DeployActionTest {

	@TempDir
	Path home;

	/** the request as the client sends it: the deploy server's settings as params and body, the items or envelope as content */
	private ActionResult deploy(igcServer server, UserSession session, String option, String url, String password, Object content) throws Exception {
		// The same settings map is sent as both params and body. Map.of is limited to ten pairs,
		// and these six fit.
		Map<String, String> params = Map.of("option", option, "server_url", url, "endpoint", "servlet/krcp", "tenant_name", "ROOT",
				"tsvr_userid", "admin", "tsvr_passwd", password);
		// A HashMap copy, because content is added only when given. A null content is left out of
		// the JSON entirely rather than sent as null.
		Map<String, Object> body = new HashMap<>(Map.of("action", 62, "params", params, "body", params));
		if (content != null)
			body.put("content", content);
		// The body is serialized and handed to ActionRequest as a string, so content goes through
		// the same JSON mapping as a real client's.
		ActionRequest request = new ActionRequest(igcServer.objectMapper.writeValueAsString(body), null);
		return new DeployAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	@SuppressWarnings("unchecked")
	void deploysFromAnotherServer() throws Exception {
		igcServer server = TestServer.installed(home, "deploy");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		// here: the folder Plans with Plan 1, older than the deploy server's
		DeployAction store = new DeployAction(server, session, "", new ActionRequest(), false, null, false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			store.saveContent(conn, session, "0d0d0d0d-00000001", null, MetadataObject.TYPE_FOLDER, "Plans", null, null, null, 0,
					false, session.internalId, session.internalId, false, 0);
			store.saveContent(conn, session, "0d0d0d0d-00000002", "0d0d0d0d-00000001", MetadataObject.TYPE_REPORT, "Plan 1", null,
					null, null, 0, false, session.internalId, session.internalId, false, 0);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 2);
		}
		// The stub holds a flat list of items keyed by fqp, and the folder lists its two children
		// by fqp. Both reports carry a much larger mdate than the folder's 1.
		DeployServer remote = new DeployServer(0, "admin", "Adm1n@Pwd!", igcServer.objectMapper.readTree("["
				+ "{\"fqp\":\"/Plans\",\"type\":\"Folder\",\"name\":\"Plans\",\"mdate\":1,\"children\":[\"/Plans/Plan 1\",\"/Plans/Plan 2\"]},"
				+ "{\"fqp\":\"/Plans/Plan 1\",\"type\":\"Report\",\"name\":\"Plan 1\",\"mdate\":4102444800000},"
				+ "{\"fqp\":\"/Plans/Plan 2\",\"type\":\"Report\",\"name\":\"Plan 2\",\"mdate\":4102444800000}]"));
		try {
			String url = remote.getUrl();
			assertEquals(Map.of("login", "ok"), deploy(server, session, "testconnection", url, "Adm1n@Pwd!", null).data);
			// Validation sends only the folder, yet three records come back, since the remote
			// folder's children list brings in both reports. The asserted statuses give one record
			// per outcome: Updated for the folder, Old for the report that exists here, NewItem
			// for the one that doesn't.
			List<FieldLinkRecord> validated = (List<FieldLinkRecord>) deploy(server, session, "validate", url, "Adm1n@Pwd!",
					Map.of("items", List.of(Map.of("fqp", "/Plans", "type", "Folder", "mdate", 1)))).data;
			assertEquals(List.of("/Plans:Updated", "/Plans/Plan 1:Old", "/Plans/Plan 2:NewItem"),
					validated.stream().map(r -> r.fqp + ":" + r.statusMessage).toList());
			// The mdate needs the L suffix, because a literal this large exceeds int range and
			// would not compile as an int.
			Map<String, Object> plan2 = Map.of("items", List.of(Map.of("fqp", "/Plans/Plan 2", "type", "Report", "mdate", 4102444800000L)));
			List<FieldLinkRecord> executed = (List<FieldLinkRecord>) deploy(server, session, "execute", url, "Adm1n@Pwd!", plan2).data;
			assertEquals("Success", executed.get(0).statusMessage);
			// The new Plan 2 is placed under the existing local Plans, so its pid is Plans' uid
			// and no second folder is made.
			assertEquals("0d0d0d0d-00000001", TestServer.value(server, "SELECT pid FROM igcms WHERE cname='Plan 2' AND mctype=12"));
			// The bridge option's reply carries the same ack value that was sent as content, so
			// the envelope went out and the reply came back.
			Map<String, Object> relayed = (Map<String, Object>) deploy(server, session, "bridge", url, "Adm1n@Pwd!", Map.of("ack", "revision")).data;
			assertEquals("revision", relayed.get("ack"));
			// Only the remote password differs from the successful execute, and the call now fails
			// with 400.
			assertEquals("400", deploy(server, session, "execute", url, "wrong", plan2).errorCode);
		} finally {
			remote.stop();
		}
	}
}
