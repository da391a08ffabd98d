/*
 * Relays settings requests through BridgeAction to a stub deploy server started with port 0 for
 * this test. The deploy server named staging is pointed at the stub's URL and given the admin
 * password before relaying. The POST relay (61) should come back with the uid it sent, and the GET
 * relay (60) with a query carrying the same _mts_ value and the option. An unknown server name and
 * a staging server whose stub has stopped give different error codes.
 */
package com.quatalor.action.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.export.RequestEnvelope;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.stubs.DeployServer;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The relay to a deploy server of the settings: GET (action 60) and POST (61). */
class BridgeActionTest {

	@TempDir
	Path home;

	private ActionResult relay(igcServer server, UserSession session, int action, String target) throws Exception {
		ActionRequest request = new ActionRequest();
		request.action = action;
		request.params.put("server", target);
		request.params.put("option", "list");
		RequestEnvelope envelope = new RequestEnvelope();
		// The envelope travels in request.content, and the uid in its payload is what the stub's
		// answer is checked against.
		envelope.ack = "content";
		envelope.payload.put("uid", "0e0e0e0e-00000001");
		request.content = envelope;
		return new BridgeAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	@SuppressWarnings("unchecked")
	void relaysToTheDeployServer() throws Exception {
		igcServer server = TestServer.installed(home, "bridge");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		DeployServer remote = new DeployServer(0, "admin", "Adm1n@Pwd!", igcServer.objectMapper.createArrayNode());
		try {
			// The staging entry's properties are changed in place on the server's environment,
			// which is where the relay reads the URL and password from.
			server.environment.getDeployServer("staging").properties.put("server_url", remote.getUrl());
			server.environment.getDeployServer("staging").properties.put("tsvr_passwd", "Adm1n@Pwd!");
			Map<String, Object> posted = (Map<String, Object>) relay(server, session, 61, "staging").data;
			assertEquals("0e0e0e0e-00000001", ((Map<String, Object>) posted.get("payload")).get("uid"));
			String query = (String) ((Map<String, Object>) relay(server, session, 60, "staging").data).get("query");
			// The GET relay sends its values in the query string, so the query must contain the
			// _mts_ that the POST answer reported, together with option=list.
			assertTrue(query.contains("_mts_=" + posted.get("_mts_")) && query.contains("option=list"), query);
		} finally {
			remote.stop();
		}
		assertEquals("900", relay(server, session, 61, "production").errorCode);
		// This call comes after stop, while staging still points at the stub's URL.
		assertEquals("400", relay(server, session, 61, "staging").errorCode, "the deploy server is gone");
	}
}
