package com.quatalor.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.ContentHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.utility.CommonUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as the README gives it: the launcher's servlet stops at the licence. A request still reaches
 * the dispatcher through igcRpc and handleRpc: an action is refused, an option (request type 32) runs,
 * and no answer is written without a licence; three wrong passwords lock the session's login all the same.
 */
class LauncherTest {

	@TempDir
	Path home;

	@Test
	void startStopsAtTheLicenceAndTheDispatcherAnswersBehindIt() throws Exception {
		igcServer server = TestServer.installed(home, "launcher");
		UserSession admin = TestServer.login(server, "Adm1n@Pwd!");
		server.sessions.put(admin.token.toLowerCase(), admin);
		Path props = home.resolve("config/quatalor.properties");
		Files.writeString(props, Files.readString(props).replace("port=8080", "port=0"));
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
				PreparedStatement ps = conn.prepareStatement("INSERT INTO igcusers (mts, iuid, userid, uname, upasswd, email, active, mdate) "
						+ "VALUES ('0122483f-0155fb46', '0a0b0c0d-00000001', 'kim', 'Kim', '*', 'kim@localhost', 1, 0)")) {
			ps.executeUpdate();
			conn.commit();
		}

		// a tenant asked for before it is made is found once it is made
		assertNull(QuatalorRpcServlet.getInstance().resolveMtu(server, "LATER"));
		try (Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
				PreparedStatement ps = conn.prepareStatement("INSERT INTO igcmts (mtu, mtname, pstatus) VALUES ('0a0b0c0d-0000000f', 'LATER', '1')")) {
			ps.executeUpdate();
			conn.commit();
		}
		assertEquals("0a0b0c0d-0000000f", QuatalorRpcServlet.getInstance().resolveMtu(server, "LATER"));

		Server jetty = Launcher.start(home.toString());
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try {
			assertNull(server.licenseProps, "no licence is read");
			String url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/servlet/krcp";
			String csrf = CommonUtil.encrypt(CommonUtil.formatNow("yyyyMMdd HHmmss") + ":" + admin.token + ":" + CommonUtil.newUuidTextValue());

			assertEquals(500, post(url, csrf, "{\"action\":11,\"params\":{\"option\":\"list\"}}").status, "an action is refused without a licence");

			// the dispatcher's option runs (the reset mail goes out), but no answer is written without a licence
			Answer reset = post(url, null, "{\"requestType\":32,\"params\":{\"option\":\"resetpassword\"},\"fields\":{\"email\":\"kim@localhost\"}}");
			assertEquals(500, reset.status);
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			String code = UserSession.resetCodes.keySet().iterator().next();
			assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains(code), "the mail carries the reset code");

			// three wrong passwords in one HTTP session lock its login ([[security]] wrong_passwd=3)
			server.environment.setValue("security", "wrong_passwd", "3");
			CookieHandler.setDefault(new CookieManager());
			for (int i = 0; i < 3; i++)
				post(url, null, "{\"requestType\":13,\"params\":{\"mts\":\"ROOT\",\"userid\":\"admin\",\"passwd\":\"Wr0ng@Pwd!\"}}");
			assertEquals(1, ContentHandler.lockedSessions.size(), "the session is locked");
		} finally {
			CookieHandler.setDefault(null);
			smtp.stop();
			jetty.stop();
		}
	}

	private static final class Answer {
		int status;
	}

	private static Answer post(String url, String csrf, String body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/json");
		if (csrf != null)
			http.setRequestProperty("AMPL_CSRF_TOKEN", csrf);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		Answer answer = new Answer();
		answer.status = http.getResponseCode();
		return answer;
	}
}
