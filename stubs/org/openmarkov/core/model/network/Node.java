/*
 * Stand-in for OpenMarkov's Node: a variable placed in a network with a node type, its potentials
 * and its position. Parents and children are read off the network's links.
 */
package org.openmarkov.core.model.network;

import java.util.ArrayList;
import java.util.List;

import org.openmarkov.core.model.graph.Link;
import org.openmarkov.core.model.network.potential.Potential;

public class Node {
	private final ProbNet probNet;
	private final Variable variable;
	private final NodeType nodeType;
	private List<Potential> potentials = new ArrayList<Potential>();
	private double coordinateX;
	private double coordinateY;

	Node(ProbNet probNet, Variable variable, NodeType nodeType) {
		this.probNet = probNet;
		this.variable = variable;
		this.nodeType = nodeType;
	}

	public String getName() {
		return variable.getName();
	}

	public Variable getVariable() {
		return variable;
	}

	public NodeType getNodeType() {
		return nodeType;
	}

	/** the parents, in the order their links were added */
	public List<Node> getParents() {
		List<Node> parents = new ArrayList<Node>();
		for (Link link : probNet.getLinks()) {
			if (link.getNode2() == this) {
				parents.add(link.getNode1());
			}
		}
		return parents;
	}

	public List<Node> getChildren() {
		List<Node> children = new ArrayList<Node>();
		for (Link link : probNet.getLinks()) {
			if (link.getNode1() == this) {
				children.add(link.getNode2());
			}
		}
		return children;
	}

	public List<Potential> getPotentials() {
		return potentials;
	}

	public void setPotentials(List<Potential> potentials) {
		this.potentials = potentials;
	}

	public double getCoordinateX() {
		return coordinateX;
	}

	public void setCoordinateX(double coordinateX) {
		this.coordinateX = coordinateX;
	}

	public double getCoordinateY() {
		return coordinateY;
	}

	public void setCoordinateY(double coordinateY) {
		this.coordinateY = coordinateY;
	}
}
