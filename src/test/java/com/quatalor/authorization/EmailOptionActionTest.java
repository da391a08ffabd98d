/*
 * Tests the application options action against an installed test server under an administrator
 * session. A content map saved with option "updatecontent" at address "mainpage" is read back by a
 * request that has no option. A mail check is then sent to an in-process GreenMail SMTP server,
 * and the same check must fail with "900" once the host is taken out of the settings. Each request
 * is a JSON body of action 1, params and optional content, written by the server's shared object
 * mapper.
 */
package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quatalor.TestServer;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The application options (dispatcher action 1): an option saved and read back, the mail server settings tried. */
class EmailOptionActionTest {

	@TempDir
	Path home;

	/** the request as the client sends it: its params and, where it has one, the content */
	private static ActionResult run(igcServer server, UserSession session, Map<String, String> params, Object content) throws Exception {
		// Map.of is immutable, so the body is copied into a HashMap before the optional content
		// can be added.
		Map<String, Object> body = new HashMap<>(Map.of("action", 1, "params", params));
		if (content != null)
			body.put("content", content);
		ActionRequest request = new ActionRequest(igcServer.objectMapper.writeValueAsString(body), null);
		return new EmailOptionAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	void savesAndReadsAnOptionAndSendsATestMail() throws Exception {
		igcServer server = TestServer.installed(home, "appoption");
		UserSession admin = TestServer.login(server, "Adm1n@Pwd!");
		run(server, admin, Map.of("option", "updatecontent", "address", "mainpage"), Map.of("name", "Start page"));
		// A request without an option reads the address, and its data is the saved content map, so
		// "name" returns "Start page".
		assertEquals("Start page", ((Map<?, ?>) run(server, admin, Map.of("address", "mainpage"), null).data).get("name"));

		Map<String, Object> mail = new HashMap<>(Map.of("mailHost", "127.0.0.1", "mailPort", ServerSetupTest.SMTP.getPort(),
				"mailAccount", "quatalor@localhost"));
		// The mail settings above use ServerSetupTest.SMTP's port, so the check reaches this
		// server.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try {
			assertEquals(null, run(server, admin, Map.of("option", "check_email", "address", "mail", "recipients", "admin@example.com"), mail).errorCode);
			// The check's success is proven by the first received message's first recipient.
			assertEquals("admin@example.com", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		} finally {
			smtp.stop();
		}
		// The SMTP server is already stopped here, and without a host the check must come back
		// with error "900".
		mail.remove("mailHost");
		assertEquals("900", run(server, admin, Map.of("option", "check_email", "address", "mail", "recipients", "admin@example.com"), mail).errorCode);
	}
}
