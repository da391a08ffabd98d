/*
 * Base of the lists a node view shows for its node: the node view, and what a list answers.
 */
package com.quatalor.network.view;

import com.quatalor.model.data.VisualNode;

public abstract class BaseList {
	protected NodeView node;

	/** builds the list again for the given column */
	public abstract void reset(int column);

	public abstract int getSize();

	public abstract void fillVisualStates(VisualNode visualNode);
}
