package com.quatalor.exceptions;

/**
 * The checked exception of the server. Carries either a message (often an
 * "AMPERR_nnn" code that ErrorResponses turns into a localized text) or the
 * exception that caused it.
 */
public class GenericException extends Exception {

	private static final long serialVersionUID = 1L;

	public GenericException(String message) {
		super(message);
	}

	public GenericException(Throwable cause) {
		super(cause != null ? cause.getMessage() : null, cause);
	}
}
