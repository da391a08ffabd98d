package com.quatalor.model;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;

import java.sql.Connection;
import java.util.Map;

/**
 * A mail template by name, sent through the handler's sendMail.
 */
public class MailTemplate {
	public final String name;

	public MailTemplate(String name) {
		this.name = name;
	}

	/** @param session the session whose tenant's template is used; null: the handler's */
	public void send(Connection conn, RequestHandler handler, UserSession session, String address, Map<String, String> vars) throws GenericException {
		handler.sendMail(conn, session, name, address, vars);
	}
}
