/*
 * Node data built on a network node, with the table model of the node that getTable gives.
 */
package com.quatalor.network.model;

import org.openmarkov.core.model.network.Node;

public abstract class NodeDataBase extends NodeDataRoot {
	protected Node node;
	protected TableModel table;

	public NodeDataBase(Node coreNode) {
		this.node = coreNode;
	}

	public abstract TableModel getTable();
}
