/*
 * Covers the share action through a run helper that always targets uid 0a0a0a0a-00000001 and marks
 * the share public. One test creates, lists and removes a share link, then mails a share through
 * an in-process GreenMail SMTP server and finds one new link recorded. The other calls sendMail
 * directly toward a closed port and reads the failure back from the igcsm row.
 */
package com.quatalor.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MailServerConfig;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sharing an item (action 76): links recorded in igcshare and read back, the mail to the recipients. */
class ShareMailActionTest {

	@TempDir
	Path home;

	/**
	 * run reads these fields, so a test sets them before its first call.
	 */
	private igcServer server;
	private UserSession session;

	/**
	 * Extra parameters come as name/value pairs after suid; is_public is always T unless a pair of
	 * that name replaces it.
	 */
	private ActionResult run(String mtype, String suid, String... parameters) throws Exception {
		ActionRequest request = new ActionRequest();
		request.action = 76;
		request.variables = new HashMap<>();
		request.variables.put("uid", "0a0a0a0a-00000001");
		request.variables.put("mtype", mtype);
		request.variables.put("suid", suid);
		request.parameters = new HashMap<>();
		request.parameters.put("is_public", "T");
		for (int i = 0; i < parameters.length; i += 2)
			request.parameters.put(parameters[i], parameters[i + 1]);
		return new ShareMailAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	@SuppressWarnings("unchecked")
	void linksAndMail() throws Exception {
		server = TestServer.installed(home, "share");
		session = TestServer.login(server, "Adm1n@Pwd!");

		// The link ends in obj_key= followed by URL-safe Base64 of an encrypted key; 8 is the
		// length of "obj_key=".
		String lurl = (String) ((Map<String, Object>) run("share_link", null).data).get("lurl");
		String key = CommonUtil.decryptSecret(CommonUtil.decodeUrlBase64(lurl.substring(lurl.indexOf("obj_key=") + 8)));
		// The decrypted key ends with the session's mts code, the item uid and the public flag.
		assertTrue(key.endsWith("&mts=" + session.getMtsCode() + "&uid=0a0a0a0a-00000001&public=T"), key);
		List<Map<String, Object>> links = (List<Map<String, Object>>) run("get_share_link", null).data;
		assertEquals(lurl, links.get(0).get("lurl"));
		// The suid of the listed link selects which stored link is removed.
		run("remove_share_link", (String) links.get(0).get("suid"));
		assertEquals(0, ((List<?>) run("get_share_link", null).data).size());

		// An invalid recipient fails with code 900 before any mail is sent; the final count of one
		// shows that this call kept no link.
		assertEquals("900", run("share_item", null, "recipient", "not-an-address").errorCode);
		// Started before the valid share so the mail has a receiver, and stopped in finally even
		// when an assertion fails.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try {
			run("share_item", null, "recipient", "reader@example.com", "message", "Quarterly figures");
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			// A plain-text message, so getContent gives a String holding both the message and the
			// link.
			String body = (String) mails[0].getContent();
			assertTrue(body.contains("Quarterly figures") && body.contains("obj_key="), body);
		} finally {
			smtp.stop();
		}
		assertEquals(1, ((List<?>) run("get_share_link", null).data).size());
	}

	@Test
	void aMailThatFailsIsMarkedInItsRow() throws Exception {
		server = TestServer.installed(home, "sharefail");
		MailServerConfig mail = new MailServerConfig();
		mail.hostName = "127.0.0.1";
		// Binding to port 0 picks a free port, and closing it right away leaves nothing listening
		// there when sendMail connects.
		try (ServerSocket free = new ServerSocket(0)) {
			mail.portNumber = Integer.toString(free.getLocalPort());
		}
		mail.setAuthUser("reports@example.com");
		mail.setEnabled(true);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// The mail row starts with status A.
			conn.createStatement().executeUpdate("INSERT INTO igcsm (sid, seq, mstat) VALUES ('m1', 0, 'A')");
			assertThrows(GenericException.class, () -> ShareMailAction.sendMail(conn, server, mail, "m1",
					"reports@example.com", "reader@example.com", "Quarterly figures", "text", "text"));
			// Committed after the throw so that the status written on this connection is visible
			// to the query that reads it back.
			conn.commit();
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
		// The failed send left status E in the row.
		assertEquals("E", TestServer.value(server, "SELECT mstat FROM igcsm WHERE sid='m1'"));
	}
}
