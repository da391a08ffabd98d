/*
 * Stand-in for OpenMarkov's NodeType: the roles a node plays in a network.
 */
package org.openmarkov.core.model.network;

public enum NodeType {
	CHANCE, DECISION, UTILITY
}
