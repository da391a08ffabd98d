/*
 * Stand-in for OpenMarkov's NullListPotentialsException, thrown for an absent or empty potential
 * list.
 */
package org.openmarkov.core.exception;

public class NullListPotentialsException extends Exception {
	private static final long serialVersionUID = 1L;

	public NullListPotentialsException(String message) {
		super(message);
	}
}
