/*
 * Stand-in for OpenMarkov's LearningEditProposal: adding or removing the link parent -> child,
 * motivated by the rise of the metric it brings.
 */
package org.openmarkov.learning.core.util;

import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.ProbNet;

public class LearningEditProposal {
	private final ProbNet probNet;
	private final boolean addition;
	private final Node parent;
	private final Node child;
	private final double scoreGain;

	public LearningEditProposal(ProbNet probNet, boolean addition, Node parent, Node child, double scoreGain) {
		this.probNet = probNet;
		this.addition = addition;
		this.parent = parent;
		this.child = child;
		this.scoreGain = scoreGain;
	}

	/** the rise of the metric */
	public Double getMotivation() {
		return scoreGain;
	}

	/** true while the edit still applies to the network: a link to add is absent and closes no cycle, a link to remove is there */
	public boolean isAllowed() {
		boolean present = probNet.getLink(parent, child) != null;
		return addition ? !present && !probNet.isAncestor(child, parent) : present;
	}

	public void apply() {
		if (addition) {
			probNet.addLink(parent, child);
		} else {
			probNet.removeLink(parent, child);
		}
	}

	@Override
	public String toString() {
		return (addition ? "Add link " : "Remove link ") + parent.getName() + " -> " + child.getName();
	}
}
