/*
 * Base for edit modes that place one kind of node: each subclass passes its NodeType up through
 * this constructor, and getNodeType hands it back.
 */
package com.quatalor.editmode;

import com.quatalor.network.view.EditorContext;
import org.openmarkov.core.model.network.NodeType;
import org.openmarkov.core.model.network.ProbNet;

public abstract  class NodeEditMode extends BaseEditMode {
    /**
     * Set once at construction and never reassigned, so a mode instance always places the same
     * node type.
     */
    private NodeType nodeType;

    public NodeEditMode(EditorContext ec, ProbNet network, NodeType nodeType) {
        super(ec, network);
        this.nodeType = nodeType;

    }

    public NodeType getNodeType() {
        return nodeType;
    }
}
