/*
 * Stand-in for OpenMarkov's hill climbing: each step weighs adding every absent link that closes
 * no cycle and removing every present one by the change of the metric, and takes the edit that
 * raises it most.
 */
package org.openmarkov.learning.algorithm.hillclimbing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.openmarkov.core.io.database.CaseDatabase;
import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.ProbNet;
import org.openmarkov.learning.algorithm.scoreAndSearch.metric.Metric;
import org.openmarkov.learning.core.algorithm.LearningAlgorithm;
import org.openmarkov.learning.core.util.LearningEditProposal;

public class HillClimbingAlgorithm extends LearningAlgorithm {
	private final Metric metric;

	public HillClimbingAlgorithm(ProbNet probNet, CaseDatabase caseDatabase, double alpha, Metric metric) {
		super(probNet, caseDatabase, alpha);
		this.metric = metric;
	}

	@Override
	public List<LearningEditProposal> getEdits(boolean allowAdditions, boolean allowRemovals) {
		List<LearningEditProposal> edits = new ArrayList<LearningEditProposal>();
		for (Node child : probNet.getNodes()) {
			int column = caseDatabase.getVariables().indexOf(child.getVariable());
			List<Integer> parents = parentColumns(child);
			double score = metric.score(caseDatabase, column, parents);
			for (Node parent : probNet.getNodes()) {
				Integer parentColumn = caseDatabase.getVariables().indexOf(parent.getVariable());
				boolean present = parents.contains(parentColumn);
				if (parent == child || (present ? !allowRemovals : !allowAdditions || probNet.isAncestor(child, parent))) {
					continue;
				}
				List<Integer> changed = new ArrayList<Integer>(parents);
				if (present) {
					changed.remove(parentColumn);
				} else {
					changed.add(parentColumn);
				}
				double gain = metric.score(caseDatabase, column, changed) - score;
				if (gain > 0) {
					edits.add(new LearningEditProposal(probNet, !present, parent, child, gain));
				}
			}
		}
		edits.sort(Comparator.comparingDouble(LearningEditProposal::getMotivation).reversed());
		return edits;
	}
}
