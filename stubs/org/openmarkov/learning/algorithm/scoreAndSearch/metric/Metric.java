/*
 * Stand-in for OpenMarkov's Metric: scores a variable given its parents over the cases of a
 * database; a network's score is the sum of its variables' scores.
 */
package org.openmarkov.learning.algorithm.scoreAndSearch.metric;

import java.util.List;

import org.openmarkov.core.io.database.CaseDatabase;

public abstract class Metric {

	public abstract double score(CaseDatabase database, int variable, List<Integer> parents);

	/**
	 * counts[j][k]: the cases where the variable is in state k and its parents in configuration j
	 * (the first parent's state changing fastest).
	 */
	public static int[][] counts(CaseDatabase database, int variable, List<Integer> parents) {
		int configurations = 1;
		for (int parent : parents) {
			configurations *= database.getVariables().get(parent).getNumStates();
		}
		int[][] counts = new int[configurations][database.getVariables().get(variable).getNumStates()];
		for (int[] row : database.getCases()) {
			int configuration = 0;
			for (int p = parents.size() - 1; p >= 0; p--) {
				configuration = configuration * database.getVariables().get(parents.get(p)).getNumStates()
						+ row[parents.get(p)];
			}
			counts[configuration][row[variable]]++;
		}
		return counts;
	}
}
