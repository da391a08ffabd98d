/*
 * Stand-in for OpenMarkov's MissingValues: handles the missing values (an empty value or "?") of
 * the variables given an option.
 */
package org.openmarkov.learning.core.preprocess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openmarkov.core.io.database.CaseDatabase;
import org.openmarkov.core.model.network.Variable;

public class MissingValues {

	/** KEEP: a missing value is a state of its own; ELIMINATE: the cases missing the variable are dropped */
	public enum Option {
		KEEP, ELIMINATE
	}

	public static CaseDatabase process(CaseDatabase database, Map<String, Option> options) {
		List<Variable> variables = database.getVariables();
		List<int[]> kept = new ArrayList<int[]>();
		for (int[] row : database.getCases()) {
			boolean keep = true;
			for (int v = 0; v < variables.size(); v++) {
				String value = variables.get(v).getStates()[row[v]].getName();
				if (options.get(variables.get(v).getName()) == Option.ELIMINATE
						&& (value.isEmpty() || value.equals("?"))) {
					keep = false;
				}
			}
			if (keep) {
				kept.add(row);
			}
		}
		return new CaseDatabase(variables, kept.toArray(new int[0][]));
	}
}
