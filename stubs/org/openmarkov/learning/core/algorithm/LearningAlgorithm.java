/*
 * Stand-in for OpenMarkov's LearningAlgorithm: learns the links of a network from a case database
 * by applying the best edit until no edit raises the score, then estimates each node's
 * conditional probabilities from the cases with alpha as the prior count of each cell.
 */
package org.openmarkov.learning.core.algorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openmarkov.core.io.database.CaseDatabase;
import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.ProbNet;
import org.openmarkov.core.model.network.Variable;
import org.openmarkov.core.model.network.potential.Potential;
import org.openmarkov.core.model.network.potential.PotentialRole;
import org.openmarkov.core.model.network.potential.TablePotential;
import org.openmarkov.learning.algorithm.scoreAndSearch.metric.Metric;
import org.openmarkov.learning.core.util.LearningEditProposal;

public abstract class LearningAlgorithm {
	protected final ProbNet probNet;
	protected final CaseDatabase caseDatabase;
	protected final double alpha;

	protected LearningAlgorithm(ProbNet probNet, CaseDatabase caseDatabase, double alpha) {
		this.probNet = probNet;
		this.caseDatabase = caseDatabase;
		this.alpha = alpha;
	}

	/** the edits that raise the score, the best first */
	public abstract List<LearningEditProposal> getEdits(boolean allowAdditions, boolean allowRemovals);

	public void run() {
		List<LearningEditProposal> edits;
		while (!(edits = getEdits(true, true)).isEmpty()) {
			edits.get(0).apply();
		}
		parametricLearning();
	}

	/** the database columns of the node's parents */
	protected List<Integer> parentColumns(Node node) {
		List<Integer> columns = new ArrayList<Integer>();
		for (Node parent : node.getParents()) {
			columns.add(caseDatabase.getVariables().indexOf(parent.getVariable()));
		}
		return columns;
	}

	public void parametricLearning() {
		for (Node node : probNet.getNodes()) {
			int[][] counts = Metric.counts(caseDatabase, caseDatabase.getVariables().indexOf(node.getVariable()),
					parentColumns(node));
			int states = node.getVariable().getNumStates();
			double[] values = new double[counts.length * states];
			for (int j = 0; j < counts.length; j++) {
				double total = Arrays.stream(counts[j]).sum() + states * alpha;
				for (int k = 0; k < states; k++) {
					values[j * states + k] = total > 0 ? (counts[j][k] + alpha) / total : 1.0 / states;
				}
			}
			List<Variable> variables = new ArrayList<Variable>();
			variables.add(node.getVariable());
			for (Node parent : node.getParents()) {
				variables.add(parent.getVariable());
			}
			List<Potential> potentials = new ArrayList<Potential>();
			potentials.add(new TablePotential(variables, PotentialRole.CONDITIONAL_PROBABILITY, values));
			node.setPotentials(potentials);
		}
	}
}
