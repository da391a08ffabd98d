/*
 * Stand-in for OpenMarkov's UnobservedVariablesException: the model network holds variables the
 * case database does not.
 */
package org.openmarkov.learning.core.exception;

import java.util.List;

public class UnobservedVariablesException extends Exception {
	private static final long serialVersionUID = 1L;
	private final List<String> unobservedVariables;

	public UnobservedVariablesException(List<String> unobservedVariables) {
		super("Unobserved variables: " + unobservedVariables);
		this.unobservedVariables = unobservedVariables;
	}

	public List<String> getUnobservedVariables() {
		return unobservedVariables;
	}
}
