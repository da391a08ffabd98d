/*
 * Stand-in for OpenMarkov's ConstraintViolationException: ProbNet.setNetworkType throws it when a
 * node breaks the constraints of the network type.
 */
package org.openmarkov.core.exception;

public class ConstraintViolationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConstraintViolationException(String message) {
		super(message);
	}
}
