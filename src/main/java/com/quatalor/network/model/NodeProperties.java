/*
 * Node data whose table model is created from the node on the first getTable call and reused after
 * that.
 */
package com.quatalor.network.model;

import org.openmarkov.core.model.network.Node;

public class NodeProperties extends NodeDataBase {

    public NodeProperties (Node coreNode) {
        super(coreNode);
    }

    @Override
    public TableModel getTable() {
        if (table == null) {
            table = new TableModel(node);
        }
        return table;
    }

}
