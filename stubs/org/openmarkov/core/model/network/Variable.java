/*
 * Stand-in for OpenMarkov's Variable: a named discrete variable with its states.
 */
package org.openmarkov.core.model.network;

import java.util.List;

public class Variable {
	private final String name;
	private final State[] states;
	private final VariableType variableType;

	public Variable(String name, List<String> stateNames) {
		this.name = name;
		this.states = new State[stateNames.size()];
		for (int i = 0; i < states.length; i++) {
			states[i] = new State(stateNames.get(i));
		}
		this.variableType = VariableType.FINITE_STATES;
	}

	public String getName() {
		return name;
	}

	public State[] getStates() {
		return states;
	}

	public int getNumStates() {
		return states.length;
	}

	public VariableType getVariableType() {
		return variableType;
	}

	@Override
	public String toString() {
		return name;
	}
}
