package com.quatalor.authorization;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives the mail server's user and password to a mail session that asks for them.
 */
public class PasswordAuthenticator extends Authenticator {
	private final String user;
	private final String password;

	public PasswordAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
