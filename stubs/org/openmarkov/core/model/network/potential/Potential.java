/*
 * Stand-in for OpenMarkov's Potential: a function over a list of variables, the first being the
 * conditioned one, with its role.
 */
package org.openmarkov.core.model.network.potential;

import java.util.ArrayList;
import java.util.List;

import org.openmarkov.core.model.network.Variable;

public abstract class Potential {
	protected final List<Variable> variables;
	protected final PotentialRole role;

	protected Potential(List<Variable> variables, PotentialRole role) {
		this.variables = new ArrayList<Variable>(variables);
		this.role = role;
	}

	public List<Variable> getVariables() {
		return new ArrayList<Variable>(variables);
	}

	public Variable getVariable(int index) {
		return variables.get(index);
	}

	public int getNumVariables() {
		return variables.size();
	}

	public PotentialRole getPotentialRole() {
		return role;
	}
}
