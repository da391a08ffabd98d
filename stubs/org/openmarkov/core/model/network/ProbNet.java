/*
 * Stand-in for OpenMarkov's ProbNet: a directed acyclic network of nodes joined by links, with a
 * name and a network type.
 */
package org.openmarkov.core.model.network;

import java.util.ArrayList;
import java.util.List;

import org.openmarkov.core.exception.ConstraintViolationException;
import org.openmarkov.core.exception.NodeNotFoundException;
import org.openmarkov.core.model.graph.Link;
import org.openmarkov.core.model.network.type.BayesianNetworkType;

public class ProbNet {
	private String name;
	private BayesianNetworkType networkType;
	private final List<Node> nodes = new ArrayList<Node>();
	private final List<Link> links = new ArrayList<Link>();

	public Node addNode(Variable variable, NodeType nodeType) {
		Node node = new Node(this, variable, nodeType);
		nodes.add(node);
		return node;
	}

	/** removes the node and its links */
	public void removeNode(Node node) {
		nodes.remove(node);
		links.removeIf(link -> link.getNode1() == node || link.getNode2() == node);
	}

	/** a copy of the node list; the nodes are this network's own */
	public List<Node> getNodes() {
		return new ArrayList<Node>(nodes);
	}

	public Node getNode(String nodeName) throws NodeNotFoundException {
		for (Node node : nodes) {
			if (node.getName().equals(nodeName)) {
				return node;
			}
		}
		throw new NodeNotFoundException(nodeName);
	}

	/**
	 * Adds the directed link parent -> child; refuses a link that is there already or that would
	 * close a cycle.
	 */
	public Link addLink(Node parent, Node child) {
		if (getLink(parent, child) != null || isAncestor(child, parent)) {
			throw new IllegalArgumentException("Link " + parent.getName() + " -> " + child.getName() + " not allowed");
		}
		Link link = new Link(parent, child);
		links.add(link);
		return link;
	}

	public void removeLink(Node parent, Node child) {
		links.remove(getLink(parent, child));
	}

	public Link getLink(Node parent, Node child) {
		for (Link link : links) {
			if (link.getNode1() == parent && link.getNode2() == child) {
				return link;
			}
		}
		return null;
	}

	public List<Link> getLinks() {
		return new ArrayList<Link>(links);
	}

	/** true when a directed path leads from ancestor to node (a node is its own ancestor) */
	public boolean isAncestor(Node ancestor, Node node) {
		if (ancestor == node) {
			return true;
		}
		for (Node parent : node.getParents()) {
			if (isAncestor(ancestor, parent)) {
				return true;
			}
		}
		return false;
	}

	/** a network with new nodes (same variables, types, positions and potentials) and the same links */
	public ProbNet copy() {
		ProbNet copy = new ProbNet();
		copy.name = name;
		copy.networkType = networkType;
		for (Node node : nodes) {
			Node nodeCopy = copy.addNode(node.getVariable(), node.getNodeType());
			nodeCopy.setCoordinateX(node.getCoordinateX());
			nodeCopy.setCoordinateY(node.getCoordinateY());
			nodeCopy.setPotentials(new ArrayList<>(node.getPotentials()));
		}
		for (Link link : links) {
			copy.links.add(new Link(copy.nodes.get(nodes.indexOf(link.getNode1())),
					copy.nodes.get(nodes.indexOf(link.getNode2()))));
		}
		return copy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BayesianNetworkType getNetworkType() {
		return networkType;
	}

	/** a Bayesian network holds chance nodes only */
	public void setNetworkType(BayesianNetworkType networkType) throws ConstraintViolationException {
		for (Node node : nodes) {
			if (node.getNodeType() != NodeType.CHANCE) {
				throw new ConstraintViolationException("A Bayesian network has no " + node.getNodeType() + " node: "
						+ node.getName());
			}
		}
		this.networkType = networkType;
	}
}
