/*
 * Gathers the learning manager's top proposed network edits and its blocked edits as soon as it is
 * constructed, and turns each list into motivations for an edit result. When the manager proposes
 * no edit, the learned network is marked as a Bayesian network and the collector counts as
 * finished, after which learn() does nothing. The constructor always queries with both additions
 * and removals allowed.
 */
package com.quatalor.learning.config;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.data.EditResult;
import com.quatalor.model.data.Motivation;
import com.quatalor.model.data.UserContext;

import java.util.ArrayList;
import java.util.List;

import org.openmarkov.core.exception.ConstraintViolationException;
import org.openmarkov.core.model.network.type.BayesianNetworkType;
import org.openmarkov.learning.core.LearningManager;
import org.openmarkov.learning.core.util.LearningEditProposal;

public class EditProposalCollector {
	/**
	 * Public and not final, so changing it alters the cap for every collector built afterwards.
	 */
	public static int MAX_EDITS = 8;
	private LearningManager learningManager;
	private boolean allowAdditions = true;
	private boolean allowRemovals = true;
	private boolean finished = false;
	private List<LearningEditProposal> bestEdits = null;
	private List<LearningEditProposal> blockedEdits = null;

	public EditProposalCollector(LearningManager learningManager) {
		this.learningManager = learningManager;
		// Collection happens eagerly, so the proposals reflect the manager's state at construction
		// time.
		this.collectEdits(allowAdditions, allowRemovals,
				learningManager.getBlockedEdits());
	}

	/**
	 * Collects up to {@link #MAX_EDITS} best edits and copies the blocked edits.
	 * 
	 * @param allowAdditions
	 * @param allowRemovals
	 * @param blockedEdits
	 */
	private void collectEdits(boolean allowAdditions, boolean allowRemovals,
			List<LearningEditProposal> blockedEdits) {
		this.bestEdits = new ArrayList<LearningEditProposal>();
		this.blockedEdits = new ArrayList<LearningEditProposal>();
		// The first proposal comes from getBestEdit and each later one from getNextEdit; the loop
		// stops at MAX_EDITS (8) or at the first null.
		LearningEditProposal bestEdit = this.learningManager.getBestEdit(
				allowAdditions, allowRemovals);
		while ((this.bestEdits.size() < MAX_EDITS) && (bestEdit != null)) {
			this.bestEdits.add(bestEdit);
			bestEdit = this.learningManager.getNextEdit(allowAdditions,
					allowRemovals);
		}
		try {
			if (this.bestEdits.isEmpty()) {
				// No edits left: the network is considered learned
				this.learningManager.getLearnedNet().setNetworkType(
						BayesianNetworkType.getUniqueInstance());
				this.finished = true;
			}
		} catch (ConstraintViolationException e) {
			e.printStackTrace();
		}
		// Reads the parameter, which shadows the field, and copies its entries into the fresh
		// field list.
		for (LearningEditProposal lep : blockedEdits) {
			this.blockedEdits.add(lep);
		}
	}

	/**
	 * @return the finished.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Performs the learning unless it is already finished
	 */
	public void learn() throws GenericException {
		if (!finished) {
			try {
				learningManager.learn();
			} catch (Exception e) {
				throw new GenericException(e);
			}
		}
	}

	/**
	 * @return the collected best and blocked edits
	 */
	public EditResult buildResult() {
		EditResult editResult = new EditResult();
		// An empty or absent list leaves the matching result field unset rather than holding an
		// empty context.
		if (bestEdits != null && !bestEdits.isEmpty()) {
			editResult.bestEdits = buildEdits(bestEdits);
		}

		if (blockedEdits != null && !blockedEdits.isEmpty()) {
			editResult.blockedEdits = buildEdits(blockedEdits);
		}
		return editResult;
	}

	/**
	 * @param list
	 * @return one motivation per edit proposal
	 */
	private UserContext buildEdits(List<LearningEditProposal> list) {
		UserContext userContext = new UserContext();
		userContext.motivations = new ArrayList<Motivation>();
		for (int i = 0; i < list.size(); i++) {
			LearningEditProposal learningEditProposal = list.get(i);
			Motivation motivation = new Motivation();
			userContext.motivations.add(motivation);
			motivation.description = learningEditProposal.toString();
			motivation.motivation = learningEditProposal.getMotivation()
					.toString();
			motivation.isAllowed = learningEditProposal.isAllowed();
		}
		return userContext;
	}
}
