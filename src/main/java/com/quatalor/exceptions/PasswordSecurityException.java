package com.quatalor.exceptions;

/**
 * Thrown when a password does not satisfy the password rule of the server.
 */
public class PasswordSecurityException extends GenericException {

	private static final long serialVersionUID = 1L;

	public PasswordSecurityException(String message) {
		super(message);
	}
}
