/*
 * Stand-in for OpenMarkov's CaseDatabase: discrete variables and the cases, one row of state
 * indices a case, in the order of the variables.
 */
package org.openmarkov.core.io.database;

import java.util.ArrayList;
import java.util.List;

import org.openmarkov.core.model.network.Variable;

public class CaseDatabase {
	private final List<Variable> variables;
	private final int[][] cases;

	public CaseDatabase(List<Variable> variables, int[][] cases) {
		this.variables = new ArrayList<Variable>(variables);
		this.cases = cases;
	}

	public List<Variable> getVariables() {
		return new ArrayList<Variable>(variables);
	}

	/** the variable of that name, null when the database has none */
	public Variable getVariable(String name) {
		for (Variable variable : variables) {
			if (variable.getName().equals(name)) {
				return variable;
			}
		}
		return null;
	}

	public int[][] getCases() {
		return cases;
	}
}
