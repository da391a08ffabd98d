/*
 * Stand-in for OpenMarkov's FilterDatabase: keeps the chosen variables of a case database.
 */
package org.openmarkov.learning.core.preprocess;

import java.util.List;

import org.openmarkov.core.io.database.CaseDatabase;
import org.openmarkov.core.model.network.Variable;

public class FilterDatabase {

	/** the database of the given variables only, in their order */
	public static CaseDatabase filter(CaseDatabase database, List<Variable> variables) {
		List<Variable> all = database.getVariables();
		int[][] cases = database.getCases();
		int[][] filtered = new int[cases.length][variables.size()];
		for (int v = 0; v < variables.size(); v++) {
			int column = all.indexOf(variables.get(v));
			for (int c = 0; c < cases.length; c++) {
				filtered[c][v] = cases[c][column];
			}
		}
		return new CaseDatabase(variables, filtered);
	}
}
