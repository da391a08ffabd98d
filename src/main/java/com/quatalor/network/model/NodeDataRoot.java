/*
 * Root of the data a network node holds: its tabular data (AbstractNodeData) and the data built
 * on the node itself (NodeDataBase).
 */
package com.quatalor.network.model;

public abstract class NodeDataRoot {
}
