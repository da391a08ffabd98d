/*
 * Exercises the collaboration action 82 through a fresh handler for each call, with a body that
 * always holds the name "peer", the URL and four serial parts. Asking for keys twice must return
 * the same 10 keys. A stub HTTP peer answers the validation first with success and then with an
 * error, and the handler must map the error to "900". The validation also fails once the peer is
 * stopped. A server is registered once, a second registration of the same server is refused, and
 * the stored entry holds the joined serial and the URL.
 */
package com.quatalor.collab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.core.collab.remote.ServerInfo;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Collaboration servers (action 82): serial keys up to the limit, servers registered, validated and listed. */
class CollaborationHandlerTest {

	@TempDir
	Path home;

	private igcServer server;
	private UserSession session;

	private ActionResult run(String cmd, String option, String url) throws Exception {
		ActionRequest request = new ActionRequest();
		request.action = 82;
		request.params.put("cmd", cmd);
		request.body = new HashMap<>();
		request.body.put("l_name", "peer");
		request.body.put("l_host_url", url);
		// The serial parts are "ab11" to "ab14" in l_serial_1 to l_serial_4.
		for (int i = 1; i <= 4; i++)
			request.body.put("l_serial_" + i, "ab1" + i);
		if (option != null)
			request.body.put("option", option);
		return new CollaborationHandler(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	@SuppressWarnings("unchecked")
	void keysAndServers() throws Exception {
		server = TestServer.installed(home, "collab");
		session = TestServer.login(server, "Adm1n@Pwd!");
		List<Map<String, String>> keys = (List<Map<String, String>>) run("get_keys", null, null).rows;
		assertEquals(10, keys.size());
		// A second call must return the same keys, not new ones.
		assertEquals(keys, run("get_keys", null, null).rows);

		// the peer's servlet answers a plain request as igcRpc does, then with an error
		String[] reply = { "{\"success\":true}" };
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/servlet/krcp", exchange -> {
			byte[] answer = reply[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		peer.start();
		String url = "http://127.0.0.1:" + peer.getAddress().getPort();
		try {
			assertNull(run("reg_svr", "validate", url).errorCode);
			reply[0] = "{\"success\":false,\"errorCode\":\"304\"}";
			// The peer's own error "304" must reach the caller as "900".
			assertEquals("900", run("reg_svr", "validate", url).errorCode);
		} finally {
			peer.stop(0);
		}
		assertEquals("900", run("reg_svr", "validate", url).errorCode);
		run("reg_svr", null, url);
		// Registering the same server a second time must be refused with "900".
		assertEquals("900", run("reg_svr", null, url).errorCode);
		ServerInfo registered = ((List<ServerInfo>) run("get_svr", null, null).rows).get(0);
		// The four parts are expected joined in order and upper-cased: "ab11" to "ab14" become
		// "AB11AB12AB13AB14".
		assertEquals("AB11AB12AB13AB14", registered.serialKey);
		assertEquals(url, registered.serverUrl);
	}
}
