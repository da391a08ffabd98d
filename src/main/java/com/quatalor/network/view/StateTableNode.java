/*
 * Node view that starts collapsed, unselected and editable, with a state selector labelled " EU".
 */
package com.quatalor.network.view;

import org.openmarkov.core.model.network.Node;

public class StateTableNode extends NodeView {

	public StateTableNode(Node coreNode, ToolBox toolBox) {

		super(coreNode, toolBox);

		super.expanded = false;
		super.selected = false;
		readOnly = false;

		stateList = new StateSelector(this, " EU");

	}

	@Override
	public void refresh() {

		this.updateView();

		// States are rebuilt only after updateView, and only when the node has states.
		if (hasStates()) {
			stateList.buildStates();
		}

	}

}
