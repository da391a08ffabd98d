/*
 * The view of a network node: the node, its expanded, selected and read-only flags, its state list
 * and the info of its variable, read again by updateView. The toolbox it is built with isn't kept.
 */
package com.quatalor.network.view;

import org.openmarkov.core.model.network.Node;

public class NodeView {
	protected Node node;
	protected boolean expanded = true;
	protected boolean selected;
	protected boolean readOnly;
	protected StateSelector stateList;
	private VariableInfo variableInfo;

	public NodeView(Node coreNode, ToolBox toolBox) {
		this.node = coreNode;
		updateView();
	}

	public VariableInfo getVariableInfo() {
		return variableInfo;
	}

	/** reads the node's variable again */
	public void updateView() {
		variableInfo = new VariableInfo(node.getVariable());
	}

	public boolean hasStates() {
		return node.getVariable().getNumStates() > 0;
	}

	public void refresh() {
		updateView();
	}
}
