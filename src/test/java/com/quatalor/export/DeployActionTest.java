package com.quatalor.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.ItemList;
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

	private ActionResult deploy(igcServer server, UserSession session, String option, String url, String user, Object content) throws Exception {
		ActionRequest request = new ActionRequest();
		request.action = 62;
		request.params.put("option", option);
		request.params.put("server_url", url);
		request.params.put("endpoint", "servlet/krcp");
		request.params.put("tenant_name", "ROOT");
		request.params.put("tsvr_userid", user);
		request.params.put("tsvr_passwd", "Adm1n@Pwd!");
		request.body = new HashMap<>(request.params);
		request.content = content;
		return new DeployAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	@SuppressWarnings("unchecked")
	void deploysToAnotherServer() throws Exception {
		igcServer server = TestServer.installed(home, "deploy");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		try (DeployServerFixture remote = new DeployServerFixture("admin")) {
			assertEquals(Map.of("login", "ok"), deploy(server, session, "testconnection", remote.url(), "admin", null).data);
			FieldLinkRecord item = new FieldLinkRecord();
			item.fqp = "/Plans";
			ItemList items = new ItemList();
			items.items = List.of(item);
			assertEquals("content", ((Map<String, Object>) deploy(server, session, "execute", remote.url(), "admin", items).data).get("ack"));
			RequestEnvelope envelope = new RequestEnvelope();
			envelope.ack = "revision";
			Map<String, Object> relayed = (Map<String, Object>) deploy(server, session, "bridge", remote.url(), "admin", envelope).data;
			assertEquals("revision", relayed.get("ack"));
			assertNull(deploy(server, session, "validate", remote.url(), "admin", items).errorCode);
			assertEquals("400", deploy(server, session, "execute", remote.url(), "guest", items).errorCode);
		}
	}
}
