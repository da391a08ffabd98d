/*
 * A state list whose entries, once built by buildStates, name each state followed by a suffix
 * (" EU": the expected utility of choosing that state).
 */
package com.quatalor.network.view;

public class StateSelector extends StateList {
	private final String suffix;

	public StateSelector(NodeView node, String suffix) {
		super(node);
		this.suffix = suffix;
	}

	public void buildStates() {
		rebuild(0);
		statesByIndex.replaceAll((index, entry) -> new StateEntry(node, index, entry.getName() + suffix));
	}
}
