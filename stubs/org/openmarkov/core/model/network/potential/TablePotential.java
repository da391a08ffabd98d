/*
 * Stand-in for OpenMarkov's TablePotential: one value per configuration of its variables, the
 * first variable's state changing fastest (index = s0 + n0 * (s1 + n1 * (s2 + ...))).
 */
package org.openmarkov.core.model.network.potential;

import java.util.List;

import org.openmarkov.core.model.network.Variable;

public class TablePotential extends Potential {
	private final double[] values;

	public TablePotential(List<Variable> variables, PotentialRole role, double[] values) {
		super(variables, role);
		this.values = values;
	}

	public double[] getValues() {
		return values;
	}
}
