/*
 * Stand-in for OpenMarkov's Discretization: tells numeric variables and applies each variable's
 * discretization option. NONE, the one option the callers set, keeps a variable's states.
 */
package org.openmarkov.learning.core.preprocess;

import java.util.Map;

import org.openmarkov.core.io.database.CaseDatabase;
import org.openmarkov.core.model.network.ProbNet;
import org.openmarkov.core.model.network.State;
import org.openmarkov.core.model.network.Variable;

public class Discretization {

	public enum Option {
		NONE
	}

	/** true when every state of the variable is a number */
	public static boolean isNumeric(Variable variable) {
		for (State state : variable.getStates()) {
			try {
				Double.parseDouble(state.getName());
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	/** with NONE for each variable, every variable keeps its states and the cases stay as they are */
	public static CaseDatabase process(CaseDatabase database, Map<String, Option> options,
			Map<String, Integer> intervals, ProbNet modelNet) {
		return new CaseDatabase(database.getVariables(), database.getCases());
	}
}
