/*
 * Stand-in for OpenMarkov's graph Link: a directed link from node1 (the parent) to node2 (the
 * child).
 */
package org.openmarkov.core.model.graph;

import org.openmarkov.core.model.network.Node;

public class Link {
	private final Node node1;
	private final Node node2;

	public Link(Node node1, Node node2) {
		this.node1 = node1;
		this.node2 = node2;
	}

	public Node getNode1() {
		return node1;
	}

	public Node getNode2() {
		return node2;
	}

	/** this stand-in keeps no link restrictions, so no link restricts all of its state pairs */
	public boolean hasTotalRestriction() {
		return false;
	}
}
