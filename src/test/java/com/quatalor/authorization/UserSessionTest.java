/*
 * Logs in as admin on an installed server that has no licence. A wrong password leaves the session
 * unauthenticated with login status 109. The right password is refused too, with status 101.
 * isAllowedLogin then throws a GenericException with the message "AMPERR_101".
 */
package com.quatalor.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatalor.TestServer;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The login: the password check, and the licence check that stays in force. */
class UserSessionTest {

	@TempDir
	Path home;

	private static UserSession login(igcServer server, String password) {
		ActionRequest request = new ActionRequest();
		// The credentials reach the session through request.params under the keys "userid" and
		// "passwd".
		request.params = new HashMap<>(Map.of("userid", "admin", "passwd", password));
		UserSession session = new UserSession(server, null, "", request, null, false);
		// The login result is not returned; callers read it from isAuthenticated and loginStatus
		// afterwards.
		session.login("ROOT", null, null, null, null);
		return session;
	}

	@Test
	void refusesAWrongPasswordAndWithoutALicence() throws Exception {
		igcServer server = TestServer.installed(home, "login");
		UserSession wrong = login(server, "Wr0ng@Pwd!");
		assertFalse(wrong.isAuthenticated());
		assertEquals(109, wrong.loginStatus, "a wrong password is the code the servlet counts");

		UserSession admin = login(server, "Adm1n@Pwd!");
		assertFalse(admin.isAuthenticated(), "no licence: the right password is refused too");
		assertEquals(101, admin.loginStatus);
		// The refusal is also reported as an exception whose message carries the same status 101.
		assertEquals("AMPERR_101", assertThrows(GenericException.class, () -> admin.isAllowedLogin("admin", "127.0.0.1")).getMessage());
	}
}
