/*
 * Stand-in for OpenMarkov's VariableType: the kinds of variable a network holds.
 */
package org.openmarkov.core.model.network;

public enum VariableType {
	FINITE_STATES, NUMERIC, DISCRETIZED
}
