/*
 * Stand-in for OpenMarkov's LearningManager: builds the network to learn, one chance node a
 * variable of the case database (with the links of the model network when one is used), and runs
 * a learning algorithm on it, all at once or edit by edit.
 */
package org.openmarkov.learning.core;

import java.util.ArrayList;
import java.util.List;

import org.openmarkov.core.exception.NodeNotFoundException;
import org.openmarkov.core.io.database.CaseDatabase;
import org.openmarkov.core.model.graph.Link;
import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.NodeType;
import org.openmarkov.core.model.network.ProbNet;
import org.openmarkov.core.model.network.Variable;
import org.openmarkov.learning.algorithm.hillclimbing.HillClimbingAlgorithm;
import org.openmarkov.learning.algorithm.scoreAndSearch.metric.K2Metric;
import org.openmarkov.learning.core.algorithm.LearningAlgorithm;
import org.openmarkov.learning.core.exception.UnobservedVariablesException;
import org.openmarkov.learning.core.util.LearningEditProposal;
import org.openmarkov.learning.core.util.ModelNetUse;

public class LearningManager {
	private final CaseDatabase caseDatabase;
	private final ProbNet learnedNet = new ProbNet();
	private final List<LearningEditProposal> blockedEdits = new ArrayList<LearningEditProposal>();
	private LearningAlgorithm algorithm;
	private List<LearningEditProposal> edits = new ArrayList<LearningEditProposal>();
	private int nextEdit;

	public LearningManager(CaseDatabase caseDatabase, String algorithmName, ProbNet modelNet, ModelNetUse modelNetUse)
			throws UnobservedVariablesException, NodeNotFoundException {
		this.caseDatabase = caseDatabase;
		for (Variable variable : caseDatabase.getVariables()) {
			learnedNet.addNode(variable, NodeType.CHANCE);
		}
		if (modelNet != null && modelNetUse != null && modelNetUse.isUseModelNet()) {
			List<String> unobserved = new ArrayList<String>();
			for (Node node : modelNet.getNodes()) {
				if (caseDatabase.getVariable(node.getName()) == null) {
					unobserved.add(node.getName());
				}
			}
			if (!unobserved.isEmpty()) {
				throw new UnobservedVariablesException(unobserved);
			}
			for (Link link : modelNet.getLinks()) {
				learnedNet.addLink(learnedNet.getNode(link.getNode1().getName()),
						learnedNet.getNode(link.getNode2().getName()));
			}
		}
	}

	public ProbNet getLearnedNet() {
		return learnedNet;
	}

	/** the algorithm of that name with its default metric and alpha, null for an unknown name */
	public LearningAlgorithm getAlgorithmInstance(String algorithmName) {
		return "Hill climbing".equals(algorithmName)
				? new HillClimbingAlgorithm(learnedNet, caseDatabase, 0.5, new K2Metric())
				: null;
	}

	/** takes the algorithm and gives the network its first potentials */
	public void init(LearningAlgorithm algorithm) {
		this.algorithm = algorithm;
		algorithm.parametricLearning();
	}

	public void learn() {
		algorithm.run();
	}

	/** the best edit, and the start of the ranked list getNextEdit walks */
	public LearningEditProposal getBestEdit(boolean allowAdditions, boolean allowRemovals) {
		edits = algorithm.getEdits(allowAdditions, allowRemovals);
		nextEdit = 0;
		return getNextEdit(allowAdditions, allowRemovals);
	}

	public LearningEditProposal getNextEdit(boolean allowAdditions, boolean allowRemovals) {
		return nextEdit < edits.size() ? edits.get(nextEdit++) : null;
	}

	public List<LearningEditProposal> getBlockedEdits() {
		return blockedEdits;
	}
}
