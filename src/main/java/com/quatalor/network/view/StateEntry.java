/*
 * One entry of a state list: the state's index in its variable and the name shown for it; the
 * node view and the column it is built for are not kept.
 */
package com.quatalor.network.view;

import com.quatalor.model.data.VisualState;

public class StateEntry {
	private final int index;
	private final String name;

	public StateEntry(NodeView node, int index, String name) {
		this(node, index, name, 0);
	}

	public StateEntry(NodeView node, int index, String name, int column) {
		this.index = index;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public VisualState toState() {
		VisualState state = new VisualState();
		state.index = index;
		state.name = name;
		return state;
	}
}
