package com.quatalor.rpc;

import com.quatalor.authorization.UserSession;

import javax.servlet.http.HttpSession;

/**
 * Finds the login that a client's session store stands for: the logged in session made under the
 * same session key (UserSession.login with a session key), whose token the store then keeps.
 */
public class LoginContext {

	private String token;

	/** the logged in session of the session key, null when there is none */
	public UserSession authenticate(igcServer server, HttpSession httpSession, String sessionKey, String clientIp) {
		for (UserSession session : server.sessions.values()) {
			if (session.isAuthenticated() && sessionKey.equals(session.getSessionKey())) {
				token = session.token;
				return session;
			}
		}
		return null;
	}

	public String getToken() {
		return token;
	}
}
