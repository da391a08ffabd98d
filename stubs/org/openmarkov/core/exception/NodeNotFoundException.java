/*
 * Stand-in for OpenMarkov's NodeNotFoundException: ProbNet.getNode throws it for a name the
 * network does not hold.
 */
package org.openmarkov.core.exception;

public class NodeNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public NodeNotFoundException(String nodeName) {
		super("Node not found: " + nodeName);
	}
}
