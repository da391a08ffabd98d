/*
 * The table of a node's first potential: a column for each variable of the potential and one for
 * the value (the output column), a row for each configuration, the first variable's state
 * changing fastest.
 */
package com.quatalor.network.model;

import java.util.List;

import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.Variable;
import org.openmarkov.core.model.network.potential.TablePotential;

public class TableModel extends AbstractNodeData {

	public TableModel(Node node) {
		super(columns(node), rows(node));
		setOutputIndex(columnNames.length - 1);
	}

	private static TablePotential potential(Node node) {
		return (TablePotential) node.getPotentials().get(0);
	}

	private static String[] columns(Node node) {
		List<Variable> variables = potential(node).getVariables();
		String[] columns = new String[variables.size() + 1];
		for (int v = 0; v < variables.size(); v++) {
			columns[v] = variables.get(v).getName();
		}
		columns[variables.size()] = "value";
		return columns;
	}

	private static Object[][] rows(Node node) {
		List<Variable> variables = potential(node).getVariables();
		double[] values = potential(node).getValues();
		Object[][] rows = new Object[values.length][variables.size() + 1];
		for (int i = 0; i < values.length; i++) {
			int configuration = i;
			for (int v = 0; v < variables.size(); v++) {
				int states = variables.get(v).getNumStates();
				rows[i][v] = variables.get(v).getStates()[configuration % states].getName();
				configuration /= states;
			}
			rows[i][variables.size()] = values[i];
		}
		return rows;
	}
}
