/*
 * Stand-in for OpenMarkov's State: one named state of a discrete variable.
 */
package org.openmarkov.core.model.network;

public class State {
	private final String name;

	public State(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
