package com.quatalor.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deploy (action 62) to another server: its connection tried, items sent, one envelope relayed. */
class DeployActionTest {

	@TempDir
	Path home;

	/** the request as the client sends it: the deploy server's settings as params and body, the items or envelope as content */
	private ActionResult deploy(igcServer server, UserSession session, String option, String url, String user, Object content) throws Exception {
		Map<String, String> params = Map.of("option", option, "server_url", url, "endpoint", "servlet/krcp", "tenant_name", "ROOT",
				"tsvr_userid", user, "tsvr_passwd", "Adm1n@Pwd!");
		Map<String, Object> body = new HashMap<>(Map.of("action", 62, "params", params, "body", params));
		if (content != null)
			body.put("content", content);
		ActionRequest request = new ActionRequest(igcServer.objectMapper.writeValueAsString(body), null);
		return new DeployAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	@SuppressWarnings("unchecked")
	void deploysToAnotherServer() throws Exception {
		igcServer server = TestServer.installed(home, "deploy");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		try (DeployServerFixture remote = new DeployServerFixture("admin")) {
			assertEquals(Map.of("login", "ok"), deploy(server, session, "testconnection", remote.url(), "admin", null).data);
			Map<String, Object> items = Map.of("items", List.of(Map.of("fqp", "/Plans")));
			assertEquals("content", ((Map<String, Object>) deploy(server, session, "execute", remote.url(), "admin", items).data).get("ack"));
			Map<String, Object> envelope = Map.of("ack", "revision");
			Map<String, Object> relayed = (Map<String, Object>) deploy(server, session, "bridge", remote.url(), "admin", envelope).data;
			assertEquals("revision", relayed.get("ack"));
			assertNull(deploy(server, session, "validate", remote.url(), "admin", items).errorCode);
			assertEquals("400", deploy(server, session, "execute", remote.url(), "guest", items).errorCode);
		}
	}
}
