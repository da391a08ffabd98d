/*
 * Pairs a graph link with the source and target node views it connects; only the target can be
 * replaced after construction.
 */
package com.quatalor.network.view;

public class LinkEndpoints {

	private NodeView source = null;
	private NodeView target = null;
	private org.openmarkov.core.model.graph.Link link = null;

	public LinkEndpoints(org.openmarkov.core.model.graph.Link arco,
			NodeView origen, NodeView destino){
		// The constructor's arguments come in the order link, source, target.
		this.link = arco;
		this.source = origen;
		this.target = destino;
	}

	public NodeView getSource() {
		return source;
	}

	public NodeView getTarget() {
		return target;
	}

	public void setTarget(NodeView target) {
		this.target = target;
	}

	public org.openmarkov.core.model.graph.Link getLink() {
		return link;
	}

	public void checkTotalRestriction() {
		boolean totalRestriction = this.link.hasTotalRestriction();

	}
}
